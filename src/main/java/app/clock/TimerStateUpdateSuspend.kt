/*
 * Saves minutes as focusMinutes by handing updateConfig a copy of the current config.
 */
package app.clock

import androidx.compose.runtime.State
import app.model.AppStateHolder
import timer.pomodoro.PomodoroConfig

suspend fun saveFocusMinutes(minutes: Int, appState: AppStateHolder, configState: State<PomodoroConfig>) {
    appState.updateConfig(
        configState.value.copy(focusMinutes = minutes)
    )
}
