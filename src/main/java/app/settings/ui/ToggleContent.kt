package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Wraps LongBreakSwitchRow; the callback receives the new checked state.
 */
internal class ToggleContent(private val enabled: Boolean, private val state: RetroTheme, private val checked: Boolean, private val callback: (Boolean) -> Unit) {
    @Composable
    operator fun invoke() {
        LongBreakSwitchRow(enabled, state, checked, callback)
    }
}
