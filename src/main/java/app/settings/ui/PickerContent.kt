package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

internal class PickerContent(private val index: Int, private val state: RetroTheme, private val enabled: Boolean, private val option: FieldUpdater) {
    @Composable
    operator fun invoke() {
        // The option receives the picked value and writes it into the config.
        AlertDurationRow(index, state, enabled, option)
    }
}
