package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Wraps BatteryOptimizationEntry with the theme, enabled flag and modifier.
 */
internal class SettingsRowContent(private val state: RetroTheme, private val enabled: Boolean, private val modifier: () -> Unit) {
    @Composable
    operator fun invoke() {
        BatteryOptimizationEntry(state, enabled, modifier)
    }
}
