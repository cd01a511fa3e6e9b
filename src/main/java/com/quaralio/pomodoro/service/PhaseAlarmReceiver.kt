/*
 * Handles the phase-alarm broadcast. It logs the firing and holds a partial wake lock. Where it
 * has policy access, it sets the interruption filter back to allowing all notifications. It then
 * starts PomodoroService in the foreground with the ALARM action and logs each outcome.
 */
package com.quaralio.pomodoro.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import app.alert.DiagLogger

class PhaseAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with any other action returns here, before any logging or other side effect.
        if (intent.action != "com.quaralio.pomodoro.PHASE_ALARM_FIRE") return

        DiagLogger.appendLog(context, "===> ALARM FIRED (receiver onReceive)")

        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If the power service is unavailable, pm and wl are null and the safe calls skip the wake
        // lock entirely.
        val wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tomato:phaseAlarm")
        runCatching {
            // The timed acquire lets the lock lapse by itself after 15 000 ms, and runCatching
            // keeps an error here from stopping the alarm handling.
            wl?.acquire(15_000L) // 15s max
        }

        // Kill DND if active
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // onSuccess logs "DND disabled" whenever this block completes, including when access
            // is missing or the filter was already ALL and nothing changed.
            if (nm.isNotificationPolicyAccessGranted &&
                nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
        }.onSuccess {
            DiagLogger.appendLog(context, "DND disabled")
        }.onFailure {
            DiagLogger.appendLog(context, "DND disable failed: ${it.message}")
        }

        val serviceIntent = Intent(context, PomodoroService::class.java)
            .setAction("com.quaralio.pomodoro.ALARM")
        // An error while starting the service is caught and logged with its exception class, so
        // onReceive itself never throws from this call.
        val result = runCatching { context.startForegroundService(serviceIntent) }
        if (result.isSuccess) DiagLogger.appendLog(context, "startForegroundService OK")
        result.onFailure { DiagLogger.appendLog(context, "startForegroundService FAILED: ${it.javaClass.simpleName}: ${it.message}") }
    }
}
