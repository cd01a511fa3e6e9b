/*
 * Captures one day's number, count, selected and today flags, palette, compact flag, modifier and
 * click callback, and forwards them to StatsToggle when invoked.
 */
package ui.stats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import style.ScreenStyle

private class StatsToggleLambda(
    private val day: Int,
    private val count: Int,
    private val selected: Boolean,
    private val today: Boolean,
    private val palette: ScreenStyle,
    private val compact: Boolean,
    private val extra: Modifier,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun  invoke() {
        StatsToggle(day, count, selected, today, palette, compact, extra, onClick)
    }
}
