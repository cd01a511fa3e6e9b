package timer.internal

/**
 * Key under which modifier nodes provide and read a value.
 */
internal abstract class StateKey<T>(val owner: () -> T)
