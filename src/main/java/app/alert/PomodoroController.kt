package app.alert

import android.content.Context
import android.content.Intent
import com.quaralio.pomodoro.service.PomodoroService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.PomodoroTimer
import timer.pomodoro.TimerState

/**
 * The one timer engine of the app and the way the screens and the widget drive the service.
 */
object PomodoroController {
    val engine = PomodoroTimer()

    val timerState: StateFlow<TimerState> get() = engine.stateFlow

    val state: MutableStateFlow<TimerState> get() = engine.stateHolder

    /** Screen-on and unlock broadcasts seen by ScreenUnlockReceiver. */
    val screenOnCount = MutableStateFlow(0)
    val unlockCount = MutableStateFlow(0)

    private lateinit var appContext: Context

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    fun sendServiceIntent(context: Context, action: String) {
        val intent = Intent(context, PomodoroService::class.java).setAction(action)
        // STOP and STOP_ALERT never call startForeground, so they go to the running service as a
        // plain start; every other action posts the foreground notification.
        when (action) {
            PomodoroService.ACTION_STOP, PomodoroService.ACTION_STOP_ALERT -> context.startService(intent)
            else -> context.startForegroundService(intent)
        }
    }

    fun onServiceAction(action: String, config: PomodoroConfig? = null) {
        // START carries the stored settings, so the new phase runs with the configured lengths.
        if (config != null) engine.config = config
        sendServiceIntent(appContext, action)
    }
}
