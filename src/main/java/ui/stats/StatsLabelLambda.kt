/*
 * A composable function object that captures a title, subtitle, palette, compact flag and
 * modifier, and forwards them to StatsLabel when invoked.
 */
package ui.stats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import style.ScreenStyle

private class StatsLabelLambda(
    private val title: String,
    private val subtitle: String,
    private val palette: ScreenStyle,
    private val compact: Boolean,
    private val extra: Modifier,
) {
    @Composable
    operator fun  invoke() {
        StatsLabel(title, subtitle, palette, compact, extra)
    }
}
