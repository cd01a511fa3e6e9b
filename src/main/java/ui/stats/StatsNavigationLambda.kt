/*
 * Captures the shown year and month, totals, palette, compact flag and the previous and next
 * callbacks, then forwards them unchanged to StatsNavigation when invoked.
 */
package ui.stats

import androidx.compose.runtime.Composable
import style.ScreenStyle

private class StatsNavigationLambda(
    private val year: Int,
    private val month: Int,
    private val totals: StatsOptions,
    private val palette: ScreenStyle,
    private val compact: Boolean,
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit,
) {
    @Composable
    operator fun  invoke() {
        StatsNavigation(year, month, totals, palette, compact, onPrevious, onNext)
    }
}
