package app.settings.ui

import androidx.compose.runtime.Composable
import theme.RetroTheme

/**
 * Wraps UsageGuideCard with the theme and enabled flag.
 */
internal class BooleanSettingContent(private val state: RetroTheme, private val enabled: Boolean) {
    @Composable
    operator fun invoke() {
        UsageGuideCard(state, enabled)
    }
}
