package app.settings.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import theme.RetroTheme

internal class ButtonContent(private val label: String, private val enabled: Boolean, private val state: RetroTheme, private val checked: Boolean, private val modifier: Modifier, private val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        // enabled marks the button selected and checked makes it compact.
        DurationSegmentButton(label, enabled, state, checked, modifier, onClick)
    }
}
