package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Wraps SectionHeader; the label is shown without any input.
 */
internal class ReadOnlyRowContent(private val label: String, private val state: RetroTheme, private val enabled: Boolean) {
    @Composable
    operator fun invoke() {
        SectionHeader(label, state, enabled)
    }
}
