package timer.internal

/**
 * Key under which modifier nodes provide and read a value.
 */
internal typealias StateKey<T> = androidx.compose.ui.modifier.ModifierLocal<T>
