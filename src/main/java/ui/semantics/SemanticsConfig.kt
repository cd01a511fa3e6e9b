package ui.semantics

/**
 * Returns null when the key is missing or its value has a different type.
 */
fun <T> SemanticsConfiguration.getOrNull(key: SemanticsPropertyKey<T>): T? {
    return props[key] as? T
}
