package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Wraps BatteryOptimizationEntry with the theme, compact flag and click action.
 */
internal class SettingsRowContent(private val colors: RetroTheme, private val compact: Boolean, private val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        BatteryOptimizationEntry(colors, compact, onClick)
    }
}
