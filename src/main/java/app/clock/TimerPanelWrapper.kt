package app.clock

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import theme.TimerTheme

/**
 * Restart lambda for TodayStatCard. It holds the arguments and flags captured when it was
 * created.
 */
class TimerPanelWrapper(
    val metric: TodayMetric,
    val theme: TimerTheme,
    val compact: Boolean,
    val modifier: Modifier,
    val changed: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Re-runs the metric item with the captured arguments
        TodayStatCard(metric, theme, compact, modifier)
    }
}
