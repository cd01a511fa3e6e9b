/*
 * Chooses one of three cards to draw by switchIndex and passes each the same theme and compact
 * flag.
 */
package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme
import ui.stats.StatsCard

internal class SwitchByIndexContent(private val switchIndex: Int, private val colors: RetroTheme, private val compact: Boolean) {
    @Composable
    operator fun invoke() {
        // 0 shows AboutCard, 1 shows HeaderPlate, and any other index, negatives included, shows
        // StatsCard.
        when (switchIndex) {
                0 -> AboutCard(colors, compact)
                1 -> HeaderPlate(colors, compact)
                else -> StatsCard(colors, compact)
        }
    }
}
