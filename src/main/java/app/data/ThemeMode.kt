package app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

enum class ThemeMode { LIGHT, DARK, SYSTEM }

// The one settings file of the app, read and written by SettingsStore.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
