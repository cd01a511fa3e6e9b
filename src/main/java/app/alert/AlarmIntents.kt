package app.alert

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quaralio.pomodoro.service.PhaseAlarmReceiver

object AlarmIntents {
    const val ACTION_PHASE_ALARM_FIRE = "com.quaralio.pomodoro.PHASE_ALARM_FIRE"
    private const val REQUEST_PHASE_ALARM = 8602

    /** The broadcast the phase-end alarm delivers to PhaseAlarmReceiver. */
    fun getPhaseAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, PhaseAlarmReceiver::class.java).setAction(ACTION_PHASE_ALARM_FIRE)
        return PendingIntent.getBroadcast(
            context, REQUEST_PHASE_ALARM, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
