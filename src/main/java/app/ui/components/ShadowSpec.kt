package app.ui.components

// The number pickers draw their shadow from the palette.
typealias ShadowSpec = theme.AppPalette
