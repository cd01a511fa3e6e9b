package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Argument order differs from DipSwitchRow's, and the call reorders them; keep both in step.
 */
internal class SwitchRowContent(private val title: String, private val enabled: Boolean, private val state: RetroTheme, private val checked: Boolean, private val onChange: (Boolean) -> Unit, private val subtitle: String) {
    @Composable
    operator fun invoke() {
        DipSwitchRow(title, enabled, state, checked, onChange, subtitle)
    }
}
