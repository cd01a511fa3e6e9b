/*
 * A composable wrapper that keeps a segment button's label, selection, theme, size flag, modifier
 * and click handler, and draws DurationSegmentButton from them when invoked.
 */
package app.settings.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import theme.RetroTheme

internal class ButtonContent(private val label: String, private val selected: Boolean, private val colors: RetroTheme, private val compact: Boolean, private val modifier: Modifier, private val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        // selected highlights the button and compact makes it smaller.
        DurationSegmentButton(label, selected, colors, compact, modifier, onClick)
    }
}
