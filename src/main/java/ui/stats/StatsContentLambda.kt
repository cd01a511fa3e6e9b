package ui.stats

import androidx.compose.runtime.Composable
import app.stats.DailyStat
import style.ScreenStyle

/**
 * Captures every argument so the StatsContent call can be passed around as a single composable
 * lambda.
 */
private class StatsContentLambda(
    private val firstValue: Int,
    private val secondValue: Int,
    private val items: Map<String, DailyStat>,
    private val title: String,
    private val subtitle: String,
    private val modifier: ScreenStyle,
    private val enabled: Boolean,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun  invoke() {
        StatsContent(firstValue, secondValue, items, title, subtitle, modifier, enabled, onSelect)
    }
}
