package style

// The stats screen names the palette ScreenStyle.
typealias ScreenStyle = theme.AppPalette
