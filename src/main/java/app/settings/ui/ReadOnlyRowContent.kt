/*
 * Holds a label, theme and compact flag and draws them as a SectionHeader when invoked; it takes
 * no callbacks.
 */
package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

internal class ReadOnlyRowContent(private val label: String, private val colors: RetroTheme, private val compact: Boolean) {
    @Composable
    operator fun invoke() {
        SectionHeader(label, colors, compact)
    }
}
