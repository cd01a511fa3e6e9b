package theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.graphics.Color

/**
 * The app's one palette class. `AppColors.DarkColors` and `AppColors.LightColors` pass its 22
 * colours and the dark flag positionally, in this order; the screens read it under the names below.
 */
data class AppPalette(
    val metalLight: Color,
    val metalMid: Color,
    val metalDark: Color,
    val backgroundTop: Color,
    val backgroundBottom: Color,
    val paperWarm: Color,
    val paperEdge: Color,
    val panel: Color,
    val knobMid: Color,
    val knobDark: Color,
    val ink: Color,
    val heading: Color,
    val accent: Color,
    val signal: Color,
    val accentTop: Color,
    val accentMid: Color,
    val accentBottom: Color,
    val highlight: Color,
    val hintBackground: Color,
    val soft: Color,
    val textSecondary: Color,
    val accentText: Color,
    val isDark: Boolean,
) {
    val isRetro: Boolean get() = isDark
    val textPrimary: Color get() = ink
    val cardBackground: Color get() = panel
    val knobContent: Color get() = accentText
    val knobLight: Color get() = metalLight
    val borderTop: Color get() = metalLight
    val borderMiddle: Color get() = metalMid
    val borderBottom: Color get() = metalDark
    val border: Color get() = metalDark
    val shadowColor: Color get() = metalDark
    val selectedContent: Color get() = accentText
    val unselectedContent: Color get() = soft
    val selectedStart: Color get() = accentTop
    val selectedEnd: Color get() = accentBottom
    val background: Color get() = panel
    val text: Color get() = ink
    val highlightedBackground: Color get() = accent
    val highlightedText: Color get() = accentText
    val highlighted: Boolean get() = isDark
}

// The screens name the palette by the part they draw; all are the one AppPalette.
typealias ColorPalette = AppPalette
typealias ThemeColors = AppPalette
typealias RetroTheme = AppPalette
typealias TimerTheme = AppPalette
typealias BottomBarColors = AppPalette
typealias PickerPalette = AppPalette

val LocalAppColors: ProvidableCompositionLocal<AppPalette> get() = AppColors.LocalAppColors
