package ui.stats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import style.ScreenStyle

/**
 * Captures the StatsToggle arguments so the toggle can be handed over as one composable lambda.
 */
private class StatsToggleLambda(
    private val firstValue: Int,
    private val secondValue: Int,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val modifier: ScreenStyle,
    private val enabled: Boolean,
    private val extra: Modifier,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun  invoke() {
        StatsToggle(firstValue, secondValue, flagA, flagB, modifier, enabled, extra, onClick)
    }
}
