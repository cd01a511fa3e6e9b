/*
 * Holds lambdas for a scroll position and its maximum; toString calls both afresh and always
 * prints reverse scrolling as false.
 */
package ui.semantics

class ScrollAxisRange(
    val value: () -> Float,
    val maxValue: () -> Float
) {
    override fun toString(): String {
        return buildString {
            append("ScrollAxisRange(value=${value()}")
            append(", maxValue=${maxValue()}")
            append(", reverseScrolling=false")
            append(")")
        }
    }
}
