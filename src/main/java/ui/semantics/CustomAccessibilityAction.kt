/*
 * Holds a required label and a no-argument lambda returning Boolean.
 */
package ui.semantics

data class CustomAccessibilityAction(
    val label: String,
    val action: () -> Boolean
)
