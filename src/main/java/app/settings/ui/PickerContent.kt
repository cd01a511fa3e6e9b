package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

internal class PickerContent(private val seconds: Int, private val colors: RetroTheme, private val compact: Boolean, private val onSelect: FieldUpdater) {
    @Composable
    operator fun invoke() {
        // onSelect receives the picked value and writes it into the config.
        AlertDurationRow(seconds, colors, compact, onSelect)
    }
}
