/*
 * Boolean callback that launches a save of the current config with one flag replaced on each
 * toggle; kind 0 selects distractionReminderEnabled, and any other value selects soundEnabled.
 */
package app.settings.ui

import androidx.compose.runtime.State
import app.alert.AppStateHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timer.pomodoro.PomodoroConfig

// kind 0：分心提示开关；其余：提示音开关
class SettingsFlagToggle(
    val settingsState: State<PomodoroConfig>,
    val scope: CoroutineScope,
    val repository: AppStateHolder,
    val kind: Int,
) : (Boolean) -> Unit { override fun invoke(checked: Boolean) { when (kind) {
    // settingsState.value is read when the toggle fires, not when this object was built.
    0 -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(distractionReminderEnabled = checked)).invoke() }
    else -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(soundEnabled = checked)).invoke() }
} } }
