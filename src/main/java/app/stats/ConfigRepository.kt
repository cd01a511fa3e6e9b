package app.stats

// The settings store, under the name this part of the app gives it.
typealias ConfigRepository = app.data.SettingsStore
