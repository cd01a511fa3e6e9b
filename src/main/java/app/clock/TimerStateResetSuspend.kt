package app.clock

import androidx.compose.runtime.State
import app.model.AppStateHolder
import timer.pomodoro.PomodoroConfig

/**
 * Sends an unchanged copy of the current config back to updateConfig.
 */
suspend fun timerStateResetSuspend(appState: AppStateHolder, timerState: State<PomodoroConfig>) {
        appState.updateConfig(
            timerState.value.copy()
        )
}
