package app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import timer.pomodoro.PomodoroConfig

class SettingsStore(val context: Context) {
    /**
     * These names are the stored identifiers. Renaming one leaves the old value unread, and the
     * reader falls back to its default.
     */
    object Keys {
        val focusMin = Preferences.Key<Int>("focus_min")
        val shortBreakMin = Preferences.Key<Int>("short_break_min")
        val longBreakMin = Preferences.Key<Int>("long_break_min")
        val longBreakEnabled = Preferences.Key<Boolean>("long_break_enabled")
        val longBreakEvery = Preferences.Key<Int>("long_break_every")
        val autoStartNext = Preferences.Key<Boolean>("auto_start_next")
        val soundEnabled = Preferences.Key<Boolean>("sound_enabled")
        val vibrationEnabled = Preferences.Key<Boolean>("vibration_enabled")
        val dndEnabled = Preferences.Key<Boolean>("dnd_enabled")
        val distractReminder = Preferences.Key<Boolean>("distract_reminder")
        val soundVolume = Preferences.Key<Int>("sound_volume")
        val vibrationStrength = Preferences.Key<Int>("vibration_strength")
        val soundUri = Preferences.Key<String>("sound_uri")
        val alertDurationSec = Preferences.Key<Int>("alert_duration_sec")
        val rotateHintSeen = Preferences.Key<Boolean>("rotate_hint_seen")
        val themeMode = Preferences.Key<String>("theme_mode")
        val onboardingDone = Preferences.Key<Boolean>("onboarding_done")
    }

    /**
     * Each flow maps and emits every Preferences snapshot, even when the mapped value has not
     * changed. Each collector starts its own collection of dataStore.data.
     */
    val settingsFlow: Flow<PomodoroConfig> = SettingsFlow(context.dataStore.data)
    val themeFlow: Flow<ThemeMode> = ThemeFlow(context.dataStore.data)
    val onboardingDoneFlow: Flow<Boolean> = OnboardingDoneFlow(context.dataStore.data)

    private class OnboardingDoneFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(OnboardingDoneMapper(collector))
        }

        private class OnboardingDoneMapper(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                val prefs = value
                // A missing key reads as false, so a fresh store reports onboarding as not done.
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
                // Stored strings must match exactly. Any other value, or a missing key, gives
                // SYSTEM.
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
                // Each field falls back to PomodoroConfig.DEFAULT on its own, so a store holding
                // only some keys still yields a complete config.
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
     * All fields are written in one DataStore edit transaction, so collectors never see a partial
     * update. themeMode and onboardingDone are not touched here. Values are stored without range
     * checks.
     */
    suspend fun updateSettings(block: PomodoroConfig) {
        context.dataStore.edit { prefs ->
            prefs[Keys.focusMin] = block.focusMinutes
            prefs[Keys.shortBreakMin] = block.shortBreakMinutes
            prefs[Keys.longBreakMin] = block.longBreakMinutes
            prefs[Keys.longBreakEnabled] = block.longBreakEnabled
            prefs[Keys.longBreakEvery] = block.longBreakEvery
            prefs[Keys.autoStartNext] = block.autoStartNext
            prefs[Keys.soundEnabled] = block.soundEnabled
            prefs[Keys.vibrationEnabled] = block.vibrationEnabled
            prefs[Keys.dndEnabled] = block.dndEnabled
            prefs[Keys.distractReminder] = block.distractionReminderEnabled
            prefs[Keys.soundVolume] = block.soundVolume
            prefs[Keys.vibrationStrength] = block.vibrationStrength
            prefs[Keys.soundUri] = block.soundUri
            prefs[Keys.alertDurationSec] = block.alertDurationSeconds
            prefs[Keys.rotateHintSeen] = block.rotateHintSeen
        }
    }

}
