package data

// The theme mode, under the name this part of the app gives it.
typealias SettingItem = app.data.ThemeMode
