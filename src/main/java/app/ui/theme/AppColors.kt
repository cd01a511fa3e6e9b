package app.ui.theme

// The settings page names the palette AppColors.
typealias AppColors = theme.AppPalette
