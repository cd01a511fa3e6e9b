/*
 * Returns the dial's change callback. While timerState is idle, the minutes are saved as the focus
 * length in a coroutine; otherwise a running, unpaused PomodoroController timer restarts its
 * countdown at the new length, and the rotate hint is marked seen once.
 */
package app.clock

import androidx.compose.runtime.State
import app.alert.PomodoroController
import app.model.AppStateHolder
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun TimerDialEffect(
    scope: CoroutineScope,
    timerState: State<TimerState>,
    appState: AppStateHolder,
    config: State<PomodoroConfig>
): (Int) -> Unit {
    return { minutes ->
        if (timerState.value.phase == TimerPhase.IDLE) {
            scope.launch {
                saveFocusMinutes(minutes, appState, config)
            }
        } else {
            val state = PomodoroController.state
            val current = state.value
            // a running timer takes the new length at once
            if (current.phase != TimerPhase.IDLE && !current.paused) {
                val durationMs = 60_000L * minutes.coerceAtLeast(1)
                // The total never shrinks: with a 25-minute total, turning to 10 keeps 25 with 10
                // remaining, while turning to 30 makes both 30.
                state.value = current.copy(
                    totalMillis = maxOf(current.totalMillis, durationMs),
                    remainingMillis = durationMs
                )
            }
            if (!config.value.rotateHintSeen) {
                scope.launch {
                    markRotateHintSeen(appState, config)
                }
            }
        }
    }
}
