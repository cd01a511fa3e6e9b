package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Two separate booleans are passed; enabled and enabled2 are forwarded in distinct positions and
 * must not be swapped.
 */
internal class SliderContent(private val title: String, private val value: Int, private val subtitle: String, private val icon: IntRange, private val state: RetroTheme, private val enabled: Boolean, private val onValueChange: (Int) -> Unit, private val enabled2: Boolean) {
    @Composable
    operator fun invoke() {
        DurationKnobRow(title, value, subtitle, icon, state, enabled, onValueChange, enabled2)
    }
}
