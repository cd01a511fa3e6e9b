package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Wraps UsageGuideCard with the theme and compact flag.
 */
internal class BooleanSettingContent(private val colors: RetroTheme, private val compact: Boolean) {
    @Composable
    operator fun invoke() {
        UsageGuideCard(colors, compact)
    }
}
