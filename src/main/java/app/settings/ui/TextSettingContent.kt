package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Holds the arguments for one SoundPickerRow call so the row can be emitted later from a
 * composable context.
 */
internal class TextSettingContent(
    private val key: String,
    private val state: RetroTheme,
    private val enabled: Boolean,
    private val dialog: () -> Unit,
    private val onChange: () -> Unit
) {
    @Composable
    operator fun invoke() {
        SoundPickerRow(key, state, enabled, dialog, onChange)
    }
}
