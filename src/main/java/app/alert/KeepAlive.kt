package app.alert

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.quaralio.pomodoro.service.PomodoroService

/**
 * While the timer runs, a repeating wake-up alarm sends ACTION_SYNC to the service, which brings
 * it back to the foreground and restarts its ticker should the system have frozen it.
 */
object KeepAlive {
    private const val REQUEST_KEEP_ALIVE = 8604
    private const val INTERVAL_MS = 5 * 60_000L

    @Volatile
    private var active = false

    private fun syncIntent(context: Context): PendingIntent {
        val intent = Intent(context, PomodoroService::class.java).setAction(PomodoroService.ACTION_SYNC)
        return PendingIntent.getForegroundService(
            context, REQUEST_KEEP_ALIVE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun startKeepAlive(context: Context) {
        if (active) return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            INTERVAL_MS,
            syncIntent(context.applicationContext)
        )
        active = true
        DiagLogger.appendLog(context, "keep-alive started")
    }

    fun stopKeepAlive(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(syncIntent(context.applicationContext))
        if (active) DiagLogger.appendLog(context, "keep-alive stopped")
        active = false
    }
}
