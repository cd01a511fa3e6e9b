package app.alert

// The theme mode, under the name this part of the app gives it.
typealias ThemeMode = app.data.ThemeMode
