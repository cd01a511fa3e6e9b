/*
 * Turns a slider's float position into a whole number from 0 to 100 and forwards it only when it
 * changes.
 */
package app.settings.ui

import kotlin.math.roundToInt

internal class SliderValueChange(private val current: Int, private val callback: (Int) -> Unit) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // For example, 42.6 rounds to 43, and 130.0 clamps to 100.
        val clamped = value.roundToInt().coerceIn(0, 100)
        if (clamped != current) callback(clamped)
    }
}
