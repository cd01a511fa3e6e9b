package app.clock

import androidx.compose.runtime.State
import app.model.AppStateHolder
import timer.pomodoro.PomodoroConfig

/**
 * Only focusMinutes changes; every other config field is kept from the current value.
 */
suspend fun timerStateUpdateSuspend(minutes: Int, appState: AppStateHolder, timerState: State<PomodoroConfig>) {
    appState.updateConfig(
        timerState.value.copy(focusMinutes = minutes)
    )
}
