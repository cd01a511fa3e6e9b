package app.clock

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import theme.TimerTheme

/**
 * Restart lambda for TodayMetricItem. It holds the arguments and flags captured when it was
 * created.
 */
class TimerPanelWrapper(
    val metric: TodayMetric,
    val theme: TimerTheme,
    val compact: Boolean,
    val modifier: androidx.compose.ui.d_2,
    val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * p2 is ignored, and the captured changed value is used instead.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Re-runs the metric item with the caller's flags, forcing it to recompose
        TodayMetricItem(metric, theme, compact, modifier, p1, updateChangedFlags(changed or 1))
    }
}
