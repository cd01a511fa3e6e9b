package app.settings

// The settings store, under the name this part of the app gives it.
typealias SettingsStore = app.data.SettingsStore
