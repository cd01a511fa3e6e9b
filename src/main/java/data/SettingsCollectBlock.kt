package data

import androidx.datastore.preferences.core.MutablePreferences
import app.data.SettingsStore

// Writes the chosen theme mode within one DataStore edit, under the key SettingsStore reads it from.
class SettingsCollectBlock(private val chosenMode: SettingItem) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsStore.Keys.themeMode] = chosenMode.name
    }
}
