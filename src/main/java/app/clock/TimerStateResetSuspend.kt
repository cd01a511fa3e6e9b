package app.clock

import androidx.compose.runtime.State
import app.model.AppStateHolder
import timer.pomodoro.PomodoroConfig

/**
 * Sends a copy of the current config with rotateHintSeen set back to updateConfig.
 */
suspend fun timerStateResetSuspend(appState: AppStateHolder, timerState: State<PomodoroConfig>) {
        appState.updateConfig(
            timerState.value.copy(rotateHintSeen = true)
        )
}
