/*
 * Defines two fixed color palettes, one dark and one light, and a composition local through which
 * composables read the active palette. Each palette is built by passing 22 colors and one boolean
 * to AppPalette by position, so the order of the arguments has to match the order of AppPalette's
 * parameters. The dark palette passes true as its final argument and the light palette passes
 * false. LocalAppColors falls back to LightColors when no value has been provided higher up the
 * composition. Because it is a static composition local, providing a different palette recomposes
 * the whole subtree under the provider instead of tracking individual reads.
 */
package theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import graphics.Colors

/**
 * Both palettes are built once, when the object is first used, and are then shared by every
 * caller.
 */
object AppColors {

    // ───────── DARK PALETTE ─────────
    @JvmField
    val DarkColors = AppPalette(
        Colors.colorOf(0xFF4A443C),
        Colors.colorOf(0xFF2A2620),
        Colors.colorOf(0xFF15120E),
        Colors.colorOf(0xFF322D26),
        Colors.colorOf(0xFF1B1813),
        Colors.colorOf(0xFF2B2720),
        Colors.colorOf(0xFF0E0C09),
        Colors.colorOf(0xFF5A544A),
        Colors.colorOf(0xFF3A352D),
        Colors.colorOf(0xFF15120E),
        Colors.colorOf(0xFFE6B34D),
        Colors.colorOf(0xFFEFE2C4),
        Colors.colorOf(0xFFFF5A3C),
        Colors.colorOf(0xFFE8593F),
        Colors.colorOf(0xFFCB4A3D),
        Colors.colorOf(0xFF9E2C22),
        Colors.colorOf(0xFF611A12),
        Colors.colorOf(0xFFFFB74A),
        Colors.colorOf(0xFF0C0A07),
        Colors.colorOf(0xFFB8AC8E),
        Colors.colorOf(0xFF9A8F78),
        Colors.colorOf(0xFFFBEAE7),
        true,
    )

    // ───────── LIGHT PALETTE ─────────
    @JvmField
    val LightColors = AppPalette(
        Colors.colorOf(0xFFF3EEE1),
        Colors.colorOf(0xFFCFC7B2),
        Colors.colorOf(0xFFB6AD97),
        Colors.colorOf(0xFFEFE9DA),
        Colors.colorOf(0xFFD8D0BB),
        Colors.colorOf(0xFFF1E8D0),
        Colors.colorOf(0xFFA89E85),
        Colors.colorOf(0xFFF6F3EA),
        Colors.colorOf(0xFFD6CFBA),
        Colors.colorOf(0xFF9A9078),
        Colors.colorOf(0xFF2A2722),
        Colors.colorOf(0xFF2A2722),
        Colors.colorOf(0xFFCC3B2E),
        Colors.colorOf(0xFFCC3B2E),
        Colors.colorOf(0xFFE0584B),
        Colors.colorOf(0xFFC0352B),
        Colors.colorOf(0xFF8F261F),
        Colors.colorOf(0xFF2A2722),
        Colors.colorOf(0xFFDCD0B5),
        Colors.colorOf(0xFF6B6450),
        Colors.colorOf(0xFF7A7464),
        Colors.colorOf(0xFFFBEAE7),
        false,
    )

    // Defaults to the light palette.
    @JvmField
    val LocalAppColors: ProvidableCompositionLocal<AppPalette> = staticCompositionLocalOf { LightColors }
}
