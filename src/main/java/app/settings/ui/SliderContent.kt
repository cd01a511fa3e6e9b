package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Two separate booleans are passed; compact and rowEnabled are forwarded in distinct positions and
 * must not be swapped.
 */
internal class SliderContent(private val title: String, private val value: Int, private val suffix: String, private val range: IntRange, private val colors: RetroTheme, private val compact: Boolean, private val onValueChange: (Int) -> Unit, private val rowEnabled: Boolean) {
    @Composable
    operator fun invoke() {
        DurationKnobRow(title, value, suffix, range, colors, compact, onValueChange, rowEnabled)
    }
}
