/*
 * Pairs an optional label with an optional Boolean-returning action function.
 */
package ui.semantics

data class AccessibilityAction<T : Function<Boolean>>(
    val label: String?,
    val action: T?
)
