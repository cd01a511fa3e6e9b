/*
 * Captures a level slider row's title, value, button text, theme and two callbacks, then draws
 * LevelSliderRow from them on invoke.
 */
package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

internal class ClickableRowContent(private val title: String, private val value: Int, private val buttonText: String, private val colors: RetroTheme, private val compact: Boolean, private val onValueChange: (Int) -> Unit, private val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        // onValueChange and onClick are passed separately and in LevelSliderRow's argument order.
        LevelSliderRow(title, value, buttonText, colors, compact, onValueChange, onClick)
    }
}
