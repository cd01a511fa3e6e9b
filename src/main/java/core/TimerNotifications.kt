package core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quaralio.pomodoro.MainActivity
import com.quaralio.pomodoro.service.PomodoroService
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerState

/**
 * The ongoing timer notification of the foreground service (channel "pomodoro_timer_v3", id 8601):
 * phase, countdown or overtime chronometer, today's pomodoros, distractions, and the buttons that
 * send the service's actions.
 */
object TimerNotifications {
    const val CHANNEL_ID = "pomodoro_timer_v3"
    const val NOTIFICATION_ID = 8601
    private const val REQUEST_OPEN = 8603
    private const val REQUEST_PAUSE = 8607
    private const val REQUEST_RESUME = 8608
    private const val REQUEST_SKIP = 8609
    private const val REQUEST_STOP = 8610

    fun update(context: Context, state: TimerState, showDistraction: Boolean, todayCompleted: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, build(context, state, showDistraction, todayCompleted))
    }

    private fun phaseTitle(state: TimerState): String {
        val base = when (state.phase) {
            TimerPhase.FOCUS -> if (!state.overtimeMode) "专注中"
                else if (state.overtimeUncapped) "继续专注中" else "专注超时"
            TimerPhase.SHORT_BREAK, TimerPhase.LONG_BREAK -> {
                val name = if (state.phase == TimerPhase.LONG_BREAK) "长休息" else "短休息"
                if (!state.overtimeMode) name else if (state.overtimeUncapped) "延长休息中" else "$name 超时"
            }
            TimerPhase.IDLE -> "番茄钟"
        }
        return if (state.paused) "$base(已暂停)" else base
    }

    private fun formatClock(millis: Long): String {
        val totalSec = (millis.coerceAtLeast(0L) + 999L) / 1000L
        return "%02d:%02d".format(totalSec / 60, totalSec % 60)
    }

    private fun serviceAction(context: Context, code: Int, action: String): PendingIntent =
        PendingIntent.getService(
            context, code,
            Intent(context, PomodoroService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun build(context: Context, state: TimerState, showDistraction: Boolean, todayCompleted: Int): Notification {
        val openApp = PendingIntent.getActivity(
            context, REQUEST_OPEN,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = if (showDistraction) "分心 ${state.distractionCount} 次" else phaseTitle(state)
        val clock = if (state.overtimeMode) "+" + formatClock(state.overtimeMillis) else formatClock(state.remainingMillis)
        val parts = mutableListOf<String>()
        if (state.paused || showDistraction) parts += clock
        if (state.phase == TimerPhase.FOCUS) {
            parts += "第 ${state.focusInSet} 个番茄"
            if (state.distractionCount > 0 && !showDistraction) parts += "分心 ${state.distractionCount} 次"
        }
        parts += "今日 $todayCompleted 番茄"

        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(parts.joinToString(" · "))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        val now = System.currentTimeMillis()
        if (state.running && state.phase != TimerPhase.IDLE && !showDistraction) {
            // Running: the system chronometer counts down to the phase end, or up through overtime.
            builder.setUsesChronometer(true)
            if (state.overtimeMode) {
                builder.setWhen(now - state.overtimeMillis).setChronometerCountDown(false)
            } else {
                builder.setWhen(now + state.remainingMillis).setChronometerCountDown(true)
            }
            builder.setShowWhen(true)
        } else {
            builder.setShowWhen(false)
        }

        if (state.phase != TimerPhase.IDLE) {
            if (state.running) {
                builder.addAction(
                    Notification.Action.Builder(
                        null, "暂停", serviceAction(context, REQUEST_PAUSE, PomodoroService.ACTION_PAUSE)
                    ).build()
                )
            } else {
                builder.addAction(
                    Notification.Action.Builder(
                        null, "继续", serviceAction(context, REQUEST_RESUME, PomodoroService.ACTION_START)
                    ).build()
                )
            }
            builder.addAction(
                Notification.Action.Builder(
                    null, "跳过", serviceAction(context, REQUEST_SKIP, PomodoroService.ACTION_SKIP)
                ).build()
            )
            builder.addAction(
                Notification.Action.Builder(
                    null, "停止", serviceAction(context, REQUEST_STOP, PomodoroService.ACTION_STOP)
                ).build()
            )
        }
        return builder.build()
    }
}
