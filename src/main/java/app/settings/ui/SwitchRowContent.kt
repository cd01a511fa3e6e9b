package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Arguments are forwarded to DipSwitchRow in its own order; keep both in step.
 */
internal class SwitchRowContent(private val title: String, private val isChecked: Boolean, private val colors: RetroTheme, private val compact: Boolean, private val onChange: (Boolean) -> Unit, private val subtitle: String) {
    @Composable
    operator fun invoke() {
        DipSwitchRow(title, isChecked, colors, compact, onChange, subtitle)
    }
}
