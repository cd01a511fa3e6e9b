/*
 * Int callback that launches a save of the current config on the given scope with longBreakMinutes
 * replaced.
 */
package app.settings.ui

import androidx.compose.runtime.State
import app.alert.AppStateHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timer.pomodoro.PomodoroConfig

// 长休时长的回调：以当前设置为底保存新值
class SettingsValueUpdater(
    val settingsState: State<PomodoroConfig>,
    val scope: CoroutineScope,
    val repository: AppStateHolder,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        // Returns immediately; the save runs later in the launched coroutine.
        scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(longBreakMinutes = minutes)).invoke() }
    }
}
