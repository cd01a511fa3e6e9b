package ui.stats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import style.ScreenStyle

/**
 * Captures the StatsLabel arguments for use as a single composable lambda.
 */
private class StatsLabelLambda(
    private val title: String,
    private val subtitle: String,
    private val modifier: ScreenStyle,
    private val enabled: Boolean,
    private val extra: Modifier,
) {
    @Composable
    operator fun  invoke() {
        StatsLabel(title, subtitle, modifier, enabled, extra)
    }
}
