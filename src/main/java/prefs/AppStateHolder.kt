package prefs

// The settings store, under the name this part of the app gives it.
typealias AppStateHolder = app.data.SettingsStore
