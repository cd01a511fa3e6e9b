/*
 * Stores a sound's display name, theme, size flag and two actions, and draws SoundPickerRow from
 * them on invoke.
 */
package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

internal class TextSettingContent(
    private val soundName: String,
    private val colors: RetroTheme,
    private val compact: Boolean,
    private val onPick: () -> Unit,
    private val onPreview: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // onPick and onPreview go in that order, so swapping them here would swap the two actions.
        SoundPickerRow(soundName, colors, compact, onPick, onPreview)
    }
}
