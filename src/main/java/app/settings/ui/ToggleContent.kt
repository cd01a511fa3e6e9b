/*
 * Draws LongBreakSwitchRow from a captured enabled flag, theme and compact flag, passing callback
 * through unchanged.
 */
package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

internal class ToggleContent(private val enabled: Boolean, private val colors: RetroTheme, private val compact: Boolean, private val callback: (Boolean) -> Unit) {
    @Composable
    operator fun invoke() {
        LongBreakSwitchRow(enabled, colors, compact, callback)
    }
}
