/*
 * Persists the Pomodoro settings, the theme choice and the onboarding flag in a Preferences
 * DataStore and exposes each as a Flow. Every exposed flow wraps the same dataStore.data stream in
 * a small Flow class. That class's collector maps each Preferences snapshot to a value before
 * passing it on, and fills absent keys with defaults. Writes go through suspend edit calls, so the
 * flows emit a freshly mapped value after each committed edit. Several alias properties and
 * functions forward to the same flows and to updateSettings.
 */
package app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import data.SettingsCollectBlock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import timer.pomodoro.PomodoroConfig

class SettingsStore(val context: Context) {
    /**
     * These strings are the stored identifiers. Renaming one leaves earlier saved values unread,
     * and the mappers then fall back to their defaults for that field.
     */
    object Keys {
        val focusMin = intPreferencesKey("focus_min")
        val shortBreakMin = intPreferencesKey("short_break_min")
        val longBreakMin = intPreferencesKey("long_break_min")
        val longBreakEnabled = booleanPreferencesKey("long_break_enabled")
        val longBreakEvery = intPreferencesKey("long_break_every")
        val autoStartNext = booleanPreferencesKey("auto_start_next")
        val soundEnabled = booleanPreferencesKey("sound_enabled")
        val vibrationEnabled = booleanPreferencesKey("vibration_enabled")
        val dndEnabled = booleanPreferencesKey("dnd_enabled")
        val distractReminder = booleanPreferencesKey("distract_reminder")
        val soundVolume = intPreferencesKey("sound_volume")
        val vibrationStrength = intPreferencesKey("vibration_strength")
        val soundUri = stringPreferencesKey("sound_uri")
        val alertDurationSec = intPreferencesKey("alert_duration_sec")
        val rotateHintSeen = booleanPreferencesKey("rotate_hint_seen")
        val themeMode = stringPreferencesKey("theme_mode")
        val onboardingDone = booleanPreferencesKey("onboarding_done")
    }

    /**
     * The wrapper classes hold no state, so each collect call starts its own collection of
     * dataStore.data and maps snapshots independently of other collectors.
     */
    val settingsFlow: Flow<PomodoroConfig> = SettingsFlow(context.dataStore.data)
    val themeFlow: Flow<ThemeMode> = ThemeFlow(context.dataStore.data)
    val onboardingDoneFlow: Flow<Boolean> = OnboardingDoneFlow(context.dataStore.data)

    /**
     * Emits false until onboarding is marked done, because a missing key maps to false rather than
     * null.
     */
    private class OnboardingDoneFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(OnboardingDoneMapper(collector))
        }

        private class OnboardingDoneMapper(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                val prefs = value
                val done = prefs[Keys.onboardingDone]
                collector.emit(done ?: false)
            }
        }
    }

    private class ThemeFlow(private val source: Flow<Preferences>) : Flow<ThemeMode> {
        override suspend fun collect(collector: FlowCollector<ThemeMode>) {
            source.collect(ThemeMapper(collector))
        }

        private class ThemeMapper(private val collector: FlowCollector<ThemeMode>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                val prefs = value
                val modeRaw = prefs[Keys.themeMode]
                // Only the exact texts LIGHT and DARK select a fixed theme; a missing key, any
                // other casing or any unknown text maps to SYSTEM.
                val mode = when (modeRaw) {
                    "LIGHT" -> ThemeMode.LIGHT
                    "DARK" -> ThemeMode.DARK
                    else -> ThemeMode.SYSTEM
                }
                collector.emit(mode)
            }
        }
    }

    private class SettingsFlow(private val source: Flow<Preferences>) : Flow<PomodoroConfig> {
        override suspend fun collect(collector: FlowCollector<PomodoroConfig>) {
            source.collect(SettingsMapper(collector))
        }

        private class SettingsMapper(private val collector: FlowCollector<PomodoroConfig>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                val prefs = value
                val defaults = PomodoroConfig.DEFAULT
                // Each field takes its stored value or, when that key was never written, the
                // matching field of PomodoroConfig.DEFAULT. For example, if only focus_min was
                // saved as 50, the emitted config has focusMinutes 50 and every other field from
                // DEFAULT.
                val config = PomodoroConfig(
                    focusMinutes = prefs[Keys.focusMin] ?: defaults.focusMinutes,
                    shortBreakMinutes = prefs[Keys.shortBreakMin] ?: defaults.shortBreakMinutes,
                    longBreakMinutes = prefs[Keys.longBreakMin] ?: defaults.longBreakMinutes,
                    longBreakEnabled = prefs[Keys.longBreakEnabled] ?: defaults.longBreakEnabled,
                    longBreakEvery = prefs[Keys.longBreakEvery] ?: defaults.longBreakEvery,
                    autoStartNext = prefs[Keys.autoStartNext] ?: defaults.autoStartNext,
                    soundEnabled = prefs[Keys.soundEnabled] ?: defaults.soundEnabled,
                    vibrationEnabled = prefs[Keys.vibrationEnabled] ?: defaults.vibrationEnabled,
                    dndEnabled = prefs[Keys.dndEnabled] ?: defaults.dndEnabled,
                    distractionReminderEnabled = prefs[Keys.distractReminder]
                        ?: defaults.distractionReminderEnabled,
                    soundVolume = prefs[Keys.soundVolume] ?: defaults.soundVolume,
                    vibrationStrength = prefs[Keys.vibrationStrength] ?: defaults.vibrationStrength,
                    soundUri = prefs[Keys.soundUri] ?: defaults.soundUri,
                    alertDurationSeconds = prefs[Keys.alertDurationSec] ?: defaults.alertDurationSeconds,
                    rotateHintSeen = prefs[Keys.rotateHintSeen] ?: defaults.rotateHintSeen,
                )
                collector.emit(config)
            }
        }
    }

    /**
     * Writes all fifteen settings fields in one edit transaction, so collectors see either the old
     * or the new config, never a mix. Values equal to the defaults are still stored explicitly, so
     * a later change to DEFAULT does not alter them. The theme and onboarding keys are left
     * untouched.
     */
    suspend fun updateSettings(newConfig: PomodoroConfig) {
        context.dataStore.edit { prefs ->
            prefs[Keys.focusMin] = newConfig.focusMinutes
            prefs[Keys.shortBreakMin] = newConfig.shortBreakMinutes
            prefs[Keys.longBreakMin] = newConfig.longBreakMinutes
            prefs[Keys.longBreakEnabled] = newConfig.longBreakEnabled
            prefs[Keys.longBreakEvery] = newConfig.longBreakEvery
            prefs[Keys.autoStartNext] = newConfig.autoStartNext
            prefs[Keys.soundEnabled] = newConfig.soundEnabled
            prefs[Keys.vibrationEnabled] = newConfig.vibrationEnabled
            prefs[Keys.dndEnabled] = newConfig.dndEnabled
            prefs[Keys.distractReminder] = newConfig.distractionReminderEnabled
            prefs[Keys.soundVolume] = newConfig.soundVolume
            prefs[Keys.vibrationStrength] = newConfig.vibrationStrength
            prefs[Keys.soundUri] = newConfig.soundUri
            prefs[Keys.alertDurationSec] = newConfig.alertDurationSeconds
            prefs[Keys.rotateHintSeen] = newConfig.rotateHintSeen
        }
    }

    // The callers name the flows and the save after their own screens; all read and write this store.
    val settings: Flow<PomodoroConfig> get() = settingsFlow
    val config: Flow<PomodoroConfig> get() = settingsFlow
    val themeMode: Flow<ThemeMode> get() = themeFlow
    val onboardingDone: Flow<Boolean> get() = onboardingDoneFlow

    suspend fun save(config: PomodoroConfig) = updateSettings(config)
    suspend fun saveSettings(config: PomodoroConfig) = updateSettings(config)
    suspend fun updateConfig(config: PomodoroConfig) = updateSettings(config)

    suspend fun setThemeMode(mode: ThemeMode) {
        // The edit transform is the SettingsCollectBlock built from mode; themeFlow then emits
        // whatever ThemeMapper derives from the theme_mode key after this edit commits.
        context.dataStore.edit(SettingsCollectBlock(mode))
    }

    suspend fun saveThemeMode(mode: ThemeMode) = setThemeMode(mode)

    /**
     * Only ever sets the flag to true; this class has no call that clears it, so
     * onboardingDoneFlow keeps emitting true once this edit commits.
     */
    suspend fun markOnboardingDone() {
        context.dataStore.edit { it[Keys.onboardingDone] = true }
    }

    /**
     * Changes only focus_min; the other fields keep their stored values or defaults, and
     * settingsFlow then emits a full config carrying the new focus length.
     */
    suspend fun setFocusMinutes(minutes: Int) {
        context.dataStore.edit { it[Keys.focusMin] = minutes }
    }
}
