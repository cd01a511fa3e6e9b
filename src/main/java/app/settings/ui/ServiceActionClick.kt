/*
 * A click action that either previews the alert sound or starts and pauses the timer service,
 * depending on kind. state is untyped, so kind also decides whether it is read as a PomodoroConfig
 * or a TimerState.
 */
package app.settings.ui

import android.content.Context
import androidx.compose.runtime.State
import app.alert.AlertManager
import app.alert.PomodoroController
import com.quaralio.pomodoro.service.PomodoroService
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerState

internal class ServiceActionClick(
    private val kind: Int,
    private val context: Context,
    private val state: State<*>
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            // Kinds 0 and 1 do the same thing: play the alert at the config's soundVolume with its
            // soundUri.
            0 -> {
                val config = state.value as PomodoroConfig
                AlertManager.playAlertSound(config.soundVolume, context, config.soundUri)
            }
            1 -> {
                val config = state.value as PomodoroConfig
                AlertManager.playAlertSound(config.soundVolume, context, config.soundUri)
            }
            else -> {
                val timerState: TimerState = state.value as TimerState
                // A running timer is sent PAUSE, and one that is not running is sent START, so one
                // button toggles between the two.
                if (timerState.isRunning) {
                    PomodoroController.sendServiceIntent(context, PAUSE)
                } else {
                    PomodoroController.sendServiceIntent(context, START)
                }
            }
        }
    }

    /**
     * Short names for the service's action strings; RESUME has the same value as START, and EXTEND
     * maps to ACTION_CONTINUE.
     */
    companion object {
        const val START = PomodoroService.ACTION_START
        const val PAUSE = PomodoroService.ACTION_PAUSE
        const val RESUME = PomodoroService.ACTION_START
        const val STOP = PomodoroService.ACTION_STOP
        const val SKIP = PomodoroService.ACTION_SKIP
        const val EXTEND = PomodoroService.ACTION_CONTINUE
    }
}
