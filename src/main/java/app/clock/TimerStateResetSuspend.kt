package app.clock

import androidx.compose.runtime.State
import app.model.AppStateHolder
import timer.pomodoro.PomodoroConfig

/**
 * Sends a copy of the current config with rotateHintSeen set back to updateConfig.
 */
suspend fun markRotateHintSeen(appState: AppStateHolder, configState: State<PomodoroConfig>) {
        appState.updateConfig(
            configState.value.copy(rotateHintSeen = true)
        )
}
