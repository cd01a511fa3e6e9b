/*
 * Runs the pomodoro timer as a foreground service. Control intents and the phase-end alarm arrive
 * in onStartCommand, which changes the shared engine's state, posts the foreground notification
 * and starts a one-second ticker. Each state emission is observed: it persists a resumable
 * snapshot, refreshes the notification and widget, switches do-not-disturb, holds or releases a
 * partial wake lock and reschedules the phase-end alarm. Engine events are written to the session
 * database or start the ring-and-vibrate alert. onCreate must run first, because it restores a
 * saved snapshot into an idle engine, creates the channels and starts the collectors; the ticker
 * then rebuilds the focus distraction count from screen unlocks, minus unlocks that fell inside
 * pauses.
 */
package com.quaralio.pomodoro.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.quaralio.pomodoro.MainActivity
import com.quaralio.pomodoro.data.FocusSessionRepository
import com.quaralio.pomodoro.widget.PetraWidgetProvider
import app.alert.AlarmIntents
import app.alert.AlertManager
import app.alert.DiagLogger
import app.alert.KeepAlive
import app.alert.PomodoroController
import app.alert.RepeatingVibration
import core.ScreenUnlockCounter
import core.SessionStore
import core.TimerNotifications
import data.DayKey
import data.SettingsRepository
import focus.FocusSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.PomodoroTimer
import timer.pomodoro.TimerEvent
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerState
import java.util.Date

/**
 * Keeps only per-service bookkeeping (alarm target, pause windows, notification dedup). The timer
 * state itself is read from and written to the engine obtained through PomodoroController, never
 * copied into fields here.
 */
class PomodoroService : LifecycleService() {

    /**
     * This getter reads PomodoroController.engine on every access instead of caching it.
     */
    private val engine get() = PomodoroController.engine

    /**
     * Assigned in onCreate. The event collector in observeEngine writes finished focus and break
     * records through its dao.
     */
    private lateinit var repo: FocusSessionRepository
    /**
     * Assigned in onCreate before anything reads it. Its prefs hold the snapshot written on every
     * non-idle emission; they are cleared when the phase is idle or the service stops itself.
     */
    private lateinit var sessionStore: SessionStore
    /**
     * The one-second loop. ensureTicking cancels any previous job before launching, so only one
     * loop runs; stopForegroundAndSelf cancels it and sets this to null.
     */
    private var ticker: Job? = null

    /**
     * Fed by the daily-stats collector in onCreate. It is part of notificationKey, so a changed
     * count makes the next state emission rebuild the notification.
     */
    @Volatile
    private var todayCompleted: Int = 0

    /** 当前配置的快照,由设置 flow 采集回调赋值;alertPhaseEnd 等读它做动作前判断。 */
    @Volatile
    private var currentConfig: PomodoroConfig = PomodoroConfig.DEFAULT

    /**
     * Which face the notification shows: true for the distraction count, false for the timer. The
     * ticker flips it every three seconds, and every TimerNotifications call receives it.
     */
    private var chipShowDistraction: Boolean = false

    /** 去重键:只有真正影响通知外观的字段变化才重建 */
    private var lastNotifiedKey: String? = null

    /** 计时运行期间持有的 WakeLock */
    private var wakeLock: PowerManager.WakeLock? = null

    /** 屏幕解锁广播接收器(体现分心的核心信号) */
    private var unlockReceiver: ScreenUnlockReceiver? = null

    /** 上一次处理时的分心计数,用于检测计数增加后弹提醒。 */
    private var lastDistractionCount: Int = 0

    // --- 跨暂停解锁排除 ---
    /** 当前番茄钟开始时刻,用于按 phase 起点区分新旧番茄。 */
    private var distractPhaseStart: Long = 0L
    /** 累计暂停期间的解锁次数(只在当前番茄钟下累加)。 */
    private var pausedUnlocks: Int = 0
    /** 上一帧记录的 running 状态,用于检测 true→false(进入暂停)和 false→true(结束暂停)。 */
    private var lastTickRunning: Boolean = false
    /** 最近一次进入暂停的时间戳;结束暂停时回溯统计此窗口内的解锁数。 */
    private var pauseStartedAt: Long = 0L

    /** 上次安排的闹钟目标时间;-1 表示尚未安排过。 */
    private var lastAlarmTarget: Long = -1L

    /**
     * Called only for PhaseFinished events marked natural. ACTION_SKIP emits natural=false, so
     * skipping stays silent. The settings are read once from currentConfig. Any running alert is
     * stopped, then a full-screen notification, a looping sound and a repeating vibration start,
     * and a timeout is armed that ends them.
     */
    private fun alertPhaseEnd(phase: TimerPhase) {
        DiagLogger.appendLog(this, "alertPhaseEnd($phase) -> 响铃震动 + 全屏意图")
        // The log line comes before the idle check, so an idle call is logged but does nothing
        // else.
        if (phase == TimerPhase.IDLE) return

        val (title, text) = when (phase) {
            TimerPhase.FOCUS -> "已完成一个番茄 🍅" to "可以休息,或继续专注(超时也计入专注时长)"
            TimerPhase.SHORT_BREAK, TimerPhase.LONG_BREAK -> "休息结束" to "开始下一个番茄"
            // Cannot be reached after the early return above; it only makes the when expression
            // exhaustive.
            TimerPhase.IDLE -> return
        }

        val soundOn = currentConfig.soundEnabled
        val vibrateOn = currentConfig.vibrationEnabled
        val volume = currentConfig.soundVolume
        val vibStrength = currentConfig.vibrationStrength
        val uriStr = currentConfig.soundUri

        // Stopped before anything new starts, so the player, vibration and timeout fields below
        // are filled fresh for this alert.
        AlertManager.stopAlert(this)
        val appContext = applicationContext

        // 通知带 fullScreen:锁屏亮屏期间弹全屏界面(闹钟级紧迫感)
        AlertManager.showNotification(appContext, title, text, fullScreen = true)

        // 铃声循环播放,直到被停止或超时。
        if (soundOn && volume > 0) runCatching {
            // runCatching swallows a failure to start the player, so vibration and the timeout
            // still go ahead without sound.
            AlertManager.player = AlertManager.startPlayer(appContext, uriStr, volume, looping = true)
        }
        val handler = AlertManager.handler
        // 重复震动:替换掉仍在运行的上一轮震动。
        if (vibrateOn && vibStrength > 0) {
            val vibContext = appContext.applicationContext
            // Maps the 1–100 strength onto 1–255 with integer division. For example, 50 gives
            // 50*255/100 = 127, 100 gives 255, and 1 gives 2.
            val amplitude = (vibStrength.coerceIn(1, 100) * 255 / 100).coerceIn(1, 255)
            AlertManager.vibrationRunnable?.let { handler.removeCallbacks(it) }
            val vibration = RepeatingVibration(vibContext, amplitude)
            AlertManager.vibrationRunnable = vibration
            handler.post(vibration)
        }
        // 按设置的提醒时长自动停止警报(5 秒到 10 分钟)。
        val timeoutSec = currentConfig.alertDurationSeconds.coerceIn(5, 600)
        val timeout = Runnable { AlertManager.stopAlert(appContext) }
        handler.postDelayed(timeout, timeoutSec * 1000L)
        AlertManager.timeoutRunnable = timeout
    }

    /** 状态变化时应用/解除免打扰:专注中勾了开关才拦截通知。休息/空闲/暂停/超时一律解除。 */
    private fun applyDnd(s: TimerState) {
        // Acts only on transitions guarded by dndApplied, so repeated emissions with the same
        // outcome never touch the system filter. The flag is flipped even when policy access is
        // missing or the filter already matches, which keeps the two branches symmetric.
        val shouldDnd = currentConfig.dndEnabled &&
            s.phase == TimerPhase.FOCUS && s.running && !s.overtimeMode
        if (shouldDnd && !dndApplied) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // setInterruptionFilter needs notification-policy access, so without it the change is
            // skipped but the flag is still recorded.
            if (nm.isNotificationPolicyAccessGranted &&
                nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            }
            dndApplied = true
        } else if (!shouldDnd && dndApplied) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.isNotificationPolicyAccessGranted &&
                nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
            dndApplied = false
        }
    }

    /** 解除本服务设下的过滤(暂停 / 停止番茄 / 服务销毁时调用);未设过则不动用户自己的免打扰。 */
    private fun clearDnd() {
        // Leaves the filter alone unless applyDnd set it. On pause this releases at once instead
        // of waiting for the next emission. On teardown no further emission would do it.
        if (!dndApplied) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.isNotificationPolicyAccessGranted &&
            nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        }
        dndApplied = false
    }

    /** true 表示当前已对通知应用了免打扰过滤,便于切换时对称解除。 */
    private var dndApplied: Boolean = false

    /** 角标/通知轮播:开始 ticker(每秒一次) */
    private fun ensureTicking() {
        // onStartCommand calls this on every intent, so cancelling first keeps a single loop.
        ticker?.cancel()
        // Local to each loop, so the heartbeat numbering restarts whenever the ticker is
        // relaunched.
        var tickCount = 0
        ticker = lifecycleScope.launch {
            while (isActive) {
                // 推进引擎计时
                engine.tick()
                val state = engine.stateFlow.value
                val currentPhase = state.phase
                if (currentPhase == TimerPhase.IDLE) {
                    // Tears the service down from inside the loop. stopForegroundAndSelf also
                    // cancels this job, and the break leaves the loop at once.
                    stopForegroundAndSelf()
                    break
                }
                // 诊断:每 30 次 tick 打印一次状态(避免日志过多)
                if (tickCount++ % 30 == 0) {
                    DiagLogger.appendLog(this@PomodoroService, "tick heartbeat: phase=$currentPhase remain=${state.remainingMillis/1000}s overtime=${state.overtimeMode}")
                }
                // 专注阶段:按解锁次数校正分心计数,扣除暂停期间的解锁。
                if (currentPhase == TimerPhase.FOCUS) {
                    val phaseStartMs = state.phaseStartedAtEpochMs
                    // A start time of 0 means no window to count unlocks in, so distraction
                    // correction is skipped.
                    if (phaseStartMs > 0) {
                        val nowMs = System.currentTimeMillis()
                        val runningNow = state.running
                        // 番茄钟切换时重置暂停累计。
                        if (phaseStartMs != distractPhaseStart) {
                            distractPhaseStart = phaseStartMs
                            pausedUnlocks = 0
                            pauseStartedAt = 0L
                            lastTickRunning = runningNow
                        }
                        // 检测暂停/结束暂停切换 → 记录暂停窗口。
                        if (lastTickRunning && !runningNow) {
                            // 进入暂停
                            pauseStartedAt = nowMs
                        } else if (!lastTickRunning && runningNow && pauseStartedAt > 0L) {
                            // 结束暂停:统计此暂停窗口内的解锁次数
                            val cnt = ScreenUnlockCounter.count(applicationContext, pauseStartedAt, nowMs)
                            if (cnt > 0) pausedUnlocks += cnt
                            pauseStartedAt = 0L
                        }
                        lastTickRunning = runningNow
                        // Only recomputed while running. Unlocks during an open pause are neither
                        // shown nor subtracted until the resume adds them to pausedUnlocks.
                        if (runningNow) {
                            // 分心 = 累计解锁 - 此番茄钟所有暂停窗口的解锁
                            val cnt = ScreenUnlockCounter.count(applicationContext, phaseStartMs, nowMs)
                            if (cnt >= 0) {
                                // For example, 5 unlocks since the phase start with 2 inside
                                // pauses gives 3. coerceAtLeast keeps the result from going below
                                // zero.
                                val corrected = (cnt - pausedUnlocks).coerceAtLeast(0)
                                // Re-reads the engine state instead of reusing state, so a newer
                                // value is not overwritten by a stale copy. It writes only on a
                                // real change, and that change reaches observeEngine's distraction
                                // reminder.
                                val current = engine.state.value
                                if (current.phase == TimerPhase.FOCUS && corrected >= 0 &&
                                    corrected != current.distractionCount) {
                                    engine.state.value = current.copy(distractionCount = corrected)
                                }
                            }
                        }
                    }
                }
                // 双态角标:每 3 秒切换"计时 ↔ 分心"(专注阶段、在计时且分心数 > 0 时才摇摆,
                // 暂停时回到纯计时,不闪)
                val latestState = engine.stateFlow.value
                val latestPhase = latestState.phase
                val displayDistraction = latestPhase == TimerPhase.FOCUS && latestState.running && latestState.distractionCount > 0
                if (displayDistraction) {
                    // Even 3-second buckets show distraction. For example, 0–2999 ms gives bucket
                    // 0 (distraction), and 3000–5999 ms gives bucket 1 (timer).
                    val shown = (System.currentTimeMillis() / 3000L) % 2L == 0L
                    if (shown != chipShowDistraction) {
                        chipShowDistraction = shown
                        // Clearing the key makes sure observeEngine's dedup does not suppress its
                        // next rebuild after this direct update.
                        lastNotifiedKey = null  // 形态切换,允许通知通道更新
                        TimerNotifications.update(
                            this@PomodoroService, latestState,
                            showDistraction = chipShowDistraction, todayCompleted,
                        )
                    }
                } else if (chipShowDistraction) {
                    // 分心归零 / 停止计时 / 离开专注:停止摇摆
                    chipShowDistraction = false
                }
                // delay suspends the loop, so cancellation takes effect here as well as at the
                // isActive check.
                delay(1_000)
            }
        }
    }

    /**
     * Called on every non-idle emission. A non-idle running phase holds one partial wake lock and
     * starts KeepAlive. Anything else releases the lock if held and stops KeepAlive.
     */
    private fun manageWakeLock(s: TimerState) {
        if (s.phase != TimerPhase.IDLE && s.running) {
            // A new lock object replaces the field whenever the current one is missing or not
            // held.
            if (wakeLock == null || wakeLock?.isHeld != true) {
                wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tomato:timer").apply {
                        // Not reference-counted, so a single release drops it however many
                        // acquires ran.
                        setReferenceCounted(false)
                        try { acquire() } catch (_: Throwable) { }
                    }
                DiagLogger.appendLog(this, "wakelock acquired")
            }
            KeepAlive.startKeepAlive(this)
        } else {
            if (wakeLock?.isHeld == true) {
                try { wakeLock?.release() } catch (_: Throwable) { }
                DiagLogger.appendLog(this, "wakelock released")
            }
            KeepAlive.stopKeepAlive(this)
        }
    }

    /**
     * 通知刷新去重键。含 [todayCompleted] / [TimerState.distractionCount]:它们随通知正文显示,
     * 不纳入键则重建被跳过、正文滞后。
     */
    private fun notificationKey(s: TimerState): String =
        "${s.phase}|${s.running}|${s.overtimeMode}|${(s.remainingMillis / 1000).toInt().let { (it + 59) / 60 }}|${s.distractionCount}|${s.focusInSet}|$todayCompleted"

    /**
     * Call once, after repo and sessionStore are assigned. It launches two collectors in
     * lifecycleScope that run until the service is destroyed: one for state (persist, notify, DND,
     * wake lock, alarm, reminder) and one for events (records and ringing).
     */
    private fun observeEngine() {
        engine.stateFlow.onEach { s ->
            // 持久化现场(含 endAtEpochMs/counters),进程被回收后 onCreate 可原样重建。
            val current = engine.state.value
            val endAt = engine.phaseEndAt
            val phaseStartedAt = engine.phaseStartedAt
            val overtimeStartedAt = engine.overtimeStartedAt
            val completedFocusInSet = engine.completedFocusInSet
            val prefs = sessionStore.prefs
            if (current.phase == TimerPhase.IDLE) {
                // An idle phase wipes the snapshot, so onCreate finds no phase and starts fresh.
                prefs.edit().clear().apply()
            } else {
                // Key names must match the reads in onCreate. savedAt feeds the six-hour staleness
                // check there.
                prefs.edit()
                    .putString("phase", current.phase.name)
                    .putLong("totalMillis", current.totalMillis)
                    .putLong("remainingMillis", current.remainingMillis)
                    .putBoolean("running", current.running)
                    .putInt("focusInSet", current.focusInSet)
                    .putInt("distractionCount", current.distractionCount)
                    .putLong("phaseStartedAtEpochMs", current.phaseStartedAtEpochMs)
                    .putBoolean("overtime", current.overtimeMode)
                    .putLong("overtimeMillis", current.overtimeMillis)
                    .putBoolean("overtimeUncapped", current.overtimeUncapped)
                    .putLong("endAtEpochMs", endAt)
                    .putLong("phaseStartedAt", phaseStartedAt)
                    .putLong("overtimeStartedAt", overtimeStartedAt)
                    .putInt("completedFocusInSet", completedFocusInSet)
                    .putLong("savedAt", System.currentTimeMillis())
                    .apply()
            }
            // For idle, nothing below runs: no notification, DND, wake-lock, alarm or reminder
            // update. stopForegroundAndSelf handles that teardown.
            if (s.phase == TimerPhase.IDLE) return@onEach
            // The remaining time enters the key rounded up to whole minutes. For example, 61 s
            // gives (61+59)/60 = 2, and 60 s gives 1, so per-second ticks within a minute do not
            // rebuild the notification.
            val key = notificationKey(s)
            if (key != lastNotifiedKey) {
                lastNotifiedKey = key
                TimerNotifications.update(this@PomodoroService, s, chipShowDistraction, todayCompleted)
                // 桌面小组件随计时状态同步刷新(分心次数/番茄数/剩余)
                PetraWidgetProvider.render(this@PomodoroService)
            }
            applyDnd(s)
            manageWakeLock(s)

            // 到点闹钟:AlarmManager.setAlarmClock。仅在目标时间变化时重新安排或取消。
            val engineState = engine.state.value
            // Only a running countdown wants an alarm. Paused or overtime gives 0, which cancels
            // it. For example, pausing cancels the alarm, and resuming sets a fresh phaseEndAt and
            // reschedules.
            val targetEndMs = if (engineState.running && !engineState.overtimeMode && engineState.phase != TimerPhase.IDLE) engine.phaseEndAt else 0L
            // lastAlarmTarget starts at -1, so the first emission always schedules or cancels.
            if (targetEndMs != lastAlarmTarget) {
                lastAlarmTarget = targetEndMs
                val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (am != null) {
                    if (targetEndMs <= 0L) {
                        (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
                            ?.cancel(AlarmIntents.getPhaseAlarmIntent(this@PomodoroService))
                    } else {
                        val alarmIntent = AlarmIntents.getPhaseAlarmIntent(this@PomodoroService)
                        // Used only in the log message.
                        val remainSec = (targetEndMs - System.currentTimeMillis()) / 1000
                        try {
                            val showIntent = PendingIntent.getActivity(
                                this@PomodoroService, 8603,
                                Intent(this@PomodoroService, MainActivity::class.java),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            // The AlarmClockInfo's show intent opens MainActivity; alarmIntent is
                            // the one that fires at targetEndMs.
                            am.setAlarmClock(AlarmManager.AlarmClockInfo(targetEndMs, showIntent), alarmIntent)
                            DiagLogger.appendLog(this@PomodoroService, "alarm scheduled via setAlarmClock (+${remainSec}s)")
                        } catch (e: Throwable) {
                            DiagLogger.appendLog(this@PomodoroService, "setAlarmClock FAILED: ${e.message}")
                            // setAlarmClock may throw on API 31+ when exact alarms are not
                            // permitted. If that permission is missing, an inexact while-idle
                            // alarm is set; otherwise an exact while-idle alarm is tried.
                            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetEndMs, alarmIntent)
                            } else {
                                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetEndMs, alarmIntent)
                            }
                        }
                    }
                }
            }

            // 分心计数增加 → 弹一条轻提示通知 + 短震(可关)。
            val curDistractions = if (s.phase == TimerPhase.FOCUS) s.distractionCount else 0
            // Only increases trigger. For example, 2→3 alerts once, while 3→3 or a drop does not.
            if (curDistractions > lastDistractionCount && currentConfig.distractionReminderEnabled) {
                val withVibration = currentConfig.vibrationEnabled
                val vibStrength = currentConfig.vibrationStrength
                AlertManager.showNotification(applicationContext, "别分心了", "专注还在继续,放下手机吧", fullScreen = false)
                if (withVibration && vibStrength > 0) {
                    AlertManager.vibrateOnce(this@PomodoroService, vibStrength)
                }
            }
            // The baseline is updated even with reminders off, so turning them on mid-phase does
            // not fire for old distractions.
            lastDistractionCount = curDistractions
        }.launchIn(lifecycleScope)
        engine.eventFlow.onEach { ev ->
            when (ev) {
                is TimerEvent.FocusEnded -> {
                    // dayKey comes from the start time, so a focus session that crosses midnight
                    // counts toward the day it began.
                    repo.dao.insertSession(
                        FocusSession(
                            startedAtEpochMs = ev.startedAtEpochMs,
                            endedAtEpochMs = ev.endedAtEpochMs,
                            plannedMillis = ev.plannedMillis,
                            actualMillis = ev.actualMillis,
                            completed = ev.completed,
                            distractionCount = ev.distractionCount,
                            dayKey = DayKey.formatter.format(Date(ev.startedAtEpochMs)),
                            phaseType = "FOCUS",
                        )
                    )
                }
                is TimerEvent.BreakEnded -> {
                    // Break records set planned equal to actual, are marked completed with no
                    // distractions, and store the break phase name as phaseType.
                    repo.dao.insertSession(
                        FocusSession(
                            startedAtEpochMs = ev.startedAtEpochMs,
                            endedAtEpochMs = ev.endedAtEpochMs,
                            plannedMillis = ev.actualMillis,
                            actualMillis = ev.actualMillis,
                            completed = true,
                            distractionCount = 0,
                            dayKey = DayKey.formatter.format(Date(ev.startedAtEpochMs)),
                            phaseType = ev.phase.name,
                        )
                    )
                }
                is TimerEvent.PhaseFinished -> {
                    // Only natural ends ring. The explicit PhaseFinished from ACTION_SKIP carries
                    // false.
                    if (ev.natural) alertPhaseEnd(ev.phase)
                }
                is TimerEvent.Reset -> Unit
            }
        }.launchIn(lifecycleScope)
    }

    override fun onCreate() {
        super.onCreate()
        // Both are needed by observeEngine and by the stats collector below, so they are assigned
        // first.
        repo = FocusSessionRepository(applicationContext)
        sessionStore = SessionStore(applicationContext)

        // 进程重建后恢复番茄计时现场。仅在引擎空闲、且持久化有未结束会话时生效。
        var restored = false
        // Only an idle engine is restored, so a live engine state is never overwritten by the
        // saved copy.
        if (engine.stateFlow.value.phase == TimerPhase.IDLE) {
            val p = sessionStore.prefs
            // A missing or unknown phase name becomes null and is treated as nothing to restore.
            val savedPhase = p.getString("phase", null)
                ?.let { runCatching { TimerPhase.valueOf(it) }.getOrNull() }
            val snapshot = if (savedPhase != null && savedPhase != TimerPhase.IDLE) {
                val savedAt = p.getLong("savedAt", 0L)
                // 超过 6 小时的陈旧会话直接丢弃,避免一启动就弹出古早结束提示。
                if (savedAt > 0 && System.currentTimeMillis() - savedAt > 6 * 60 * 60 * 1000L) {
                    p.edit().clear().apply(); null
                } else {
                    // Missing keys fall back to these defaults, for example focusInSet 1 and
                    // running false.
                    PomodoroTimer.Snapshot(
                        state = TimerState(
                            phase = savedPhase,
                            totalMillis = p.getLong("totalMillis", 0L),
                            remainingMillis = p.getLong("remainingMillis", 0L),
                            running = p.getBoolean("running", false),
                            focusInSet = p.getInt("focusInSet", 1),
                            distractionCount = p.getInt("distractionCount", 0),
                            phaseStartedAtEpochMs = p.getLong("phaseStartedAtEpochMs", 0L),
                            overtimeMode = p.getBoolean("overtime", false),
                            overtimeMillis = p.getLong("overtimeMillis", 0L),
                            overtimeUncapped = p.getBoolean("overtimeUncapped", false),
                        ),
                        endAtEpochMs = p.getLong("endAtEpochMs", 0L),
                        phaseStartedAt = p.getLong("phaseStartedAt", 0L),
                        overtimeStartedAt = p.getLong("overtimeStartedAt", 0L),
                        completedFocusInSet = p.getInt("completedFocusInSet", 0),
                    )
                }
            } else null
            if (snapshot != null) {
                // Timing fields are set before state.value, so anything reacting to the state
                // write sees matching end and start times.
                engine.phaseEndAt = snapshot.endAtEpochMs
                engine.phaseStartedAt = snapshot.phaseStartedAt
                engine.overtimeStartedAt = snapshot.overtimeStartedAt
                engine.completedFocusInSet = snapshot.completedFocusInSet
                engine.state.value = snapshot.state
            }
            restored = snapshot != null
        }
        DiagLogger.appendLog(this, "service onCreate (restored=$restored, phase=${engine.stateFlow.value.phase})")

        // 计时常驻通知通道
        val timerChannel = NotificationChannel(
            "pomodoro_timer_v3",
            "番茄计时",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "锁屏常驻显示番茄倒计时"
            setShowBadge(false)
            // 计时常驻通知静音,响铃只走 alertPhaseEnd。
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            // 放行本通道,免打扰期间锁屏计时通知仍可显示。
            setBypassDnd(true)
        }
        // Creating a channel with an id that already exists is allowed, and the system keeps the
        // user's settings for it, so this can run on every onCreate.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(timerChannel)
        // 删除旧的警报通道
        val nm = getSystemService(NotificationManager::class.java)!!
        // runCatching ignores a failure to delete a channel that does not exist or cannot be
        // removed.
        runCatching { nm.deleteNotificationChannel("pomodoro_alert_v2") }
        // 警报通道:alertPhaseEnd 的全屏通知走这里,必须 IMPORTANCE_HIGH,否则锁屏不弹。
        val alertChannel = NotificationChannel(
            "pomodoro_alert_v3",
            "阶段结束提醒(到点)",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "专注/休息到点时的提醒,需保持「高」重要性才能锁屏弹出"
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(alertChannel)

        // Registered before the collectors; onDestroy unregisters it.
        registerUnlockReceiver()
        // 采集设置变更,实时重应用免打扰。
        SettingsRepository(applicationContext).config.onEach { s ->
            currentConfig = s
            engine.config = s
            applyDnd(engine.stateFlow.value)
        }.launchIn(lifecycleScope)
        // 今日番茄数驱动"今日 N 番茄"文案。
        repo.dao.observeStatsForDay(DayKey.formatter.format(Date(System.currentTimeMillis()))).onEach { stat ->
            todayCompleted = stat.pomodoroCount
            // 超时专注中统计刷新 → 强制重建主通知显示今日番茄数
            val s = engine.stateFlow.value
            // Only overtime focus forces a rebuild here. In other phases the new count is part of
            // notificationKey and appears at the next state emission.
            if (s.phase == TimerPhase.FOCUS && s.overtimeMode) {
                lastNotifiedKey = null  // 清去重键允许刷新
                TimerNotifications.update(this, s, chipShowDistraction, todayCompleted)
                PetraWidgetProvider.render(this)
            }
        }.launchIn(lifecycleScope)

        // Subscribed last, after restore, channels and collectors are in place.
        observeEngine()
    }

    override fun onDestroy() {
        // Repeats most of stopForegroundAndSelf's cleanup for any destroy path. It does not clear
        // the saved snapshot, so a later onCreate can restore it.
        clearDnd()
        if (wakeLock?.isHeld == true) { try { wakeLock?.release() } catch (_: Throwable) {} }
        KeepAlive.stopKeepAlive(this)
        DiagLogger.appendLog(this, "service onDestroy")
        ticker?.cancel()
        // runCatching tolerates a receiver that is already unregistered.
        unlockReceiver?.let { runCatching { unregisterReceiver(it) } }
        unlockReceiver = null
        super.onDestroy()
    }

    /**
     * Every path except ACTION_STOP_ALERT and ACTION_STOP ends by calling startForeground and
     * ensureTicking and returning START_STICKY. A null intent falls through to that same refresh.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // 停止警铃
        if (intent?.action == ACTION_STOP_ALERT) {
            AlertManager.stopAlert(this)
            return START_STICKY
        }
        // 到点闹钟:ACTION_ALARM → 推进一次引擎计时。
        // startForegroundService 要求 5 秒内必须调用 startForeground,否则系统杀进程。
        if (intent?.action == ACTION_ALARM) {
            val phaseBefore = engine.stateFlow.value.phase
            val runningBefore = engine.stateFlow.value.running
            DiagLogger.appendLog(this, "ACTION_ALARM received, tick (phase=$phaseBefore, running=$runningBefore)")
            engine.tick()
            val phaseAfter = engine.stateFlow.value.phase
            val overtimeAfter = engine.stateFlow.value.overtimeMode
            DiagLogger.appendLog(this, "after tick: phase=$phaseAfter, overtime=$overtimeAfter")
            startForeground(
                TimerNotifications.NOTIFICATION_ID,
                TimerNotifications.build(this, engine.stateFlow.value, false, todayCompleted),
            )
            ensureTicking()
            return START_STICKY
        }
        // 用户只要动了任何控制按钮 / 打开触发服务,就先停掉警铃(音+震+超时计时)
        AlertManager.stopAlert(this)
        when (intent?.action) {
            ACTION_START -> {
                // - IDLE → startPhase(FOCUS):首次启动
                // - 专注超时冻结 → 续跑:重算 overtimeStartedAt = clock - overtimeMillis,标 running=true
                // - 暂停 → 重算 endAt 为 clock + remainingMillis,标 running=true
                // - 已 running → no-op
                val s = engine.state.value
                if (s.phase == TimerPhase.IDLE) {
                    engine.startPhase(TimerPhase.FOCUS)
                } else if (s.phase == TimerPhase.FOCUS && s.overtimeMode && !s.running) {
                    // Re-bases the overtime origin so elapsed overtime continues. For example,
                    // 120,000 ms frozen at clock T gives overtimeStartedAt = T − 120,000.
                    engine.overtimeStartedAt = engine.clock() - s.overtimeMillis
                    engine.state.value = s.copy(running = true)
                } else if (!s.running) {
                    // For example, 90,000 ms remaining at clock 1,000,000 gives a new phaseEndAt
                    // of 1,090,000.
                    engine.phaseEndAt = engine.clock() + s.remainingMillis
                    var startedAt = s.phaseStartedAtEpochMs
                    // A start time of 0 is replaced with now, which gives the ticker's unlock
                    // counting a window to use.
                    if (startedAt == 0L) startedAt = engine.clock()
                    engine.phaseStartedAt = startedAt
                    engine.state.value = s.copy(running = true, phaseStartedAtEpochMs = startedAt)
                }
            }
            ACTION_PAUSE -> {
                // 暂停 = 冻结当前计时(剩余/超时量)。
                val s = engine.state.value
                if (s.running) {
                    if (s.phase == TimerPhase.FOCUS && s.overtimeMode) {
                        // Freezes the elapsed overtime, and the resume branch above re-bases from
                        // that value. A negative result is clamped to 0.
                        val overtime = engine.clock() - engine.overtimeStartedAt
                        engine.state.value = s.copy(running = false, overtimeMillis = overtime.coerceAtLeast(0L))
                    } else {
                        // Freezes the remaining time. A clock already past phaseEndAt stores 0.
                        val remaining = engine.phaseEndAt - engine.clock()
                        engine.state.value = s.copy(remainingMillis = remaining.coerceAtLeast(0L), running = false)
                    }
                }
                // 暂停期间不拦截分心(暂停就是休息),立刻解除免打扰过滤。
                clearDnd()
            }
            ACTION_SKIP -> {
                // 结束当前段并进入下一段:已超时则按超时收尾;否则落盘该段并发出结束事件。
                val s = engine.state.value
                // The overtime branch emits no PhaseFinished; finishOvertime closes the segment
                // before the next phase starts.
                if (s.overtimeMode) {
                    engine.finishOvertime()
                    engine.startPhase(engine.nextPhase(s.phase))
                } else {
                    val phase = engine.state.value.phase
                    if (phase == TimerPhase.FOCUS) {
                        engine.finishFocus()
                    } else if (phase.isBreak) {
                        engine.finishBreak()
                    }
                    // natural=false keeps the event collector from ringing. tryEmit does not
                    // suspend and returns false if the flow cannot take the event.
                    engine.eventFlow.tryEmit(TimerEvent.PhaseFinished(phase, false))
                    engine.startPhase(engine.nextPhase(phase))
                }
            }
            ACTION_STOP -> {
                // 停止 = 落盘已计时部分,引擎转 IDLE,服务随即结束。
                val s = engine.state.value
                if (s.overtimeMode) {
                    engine.finishOvertime()
                } else if (s.phase == TimerPhase.FOCUS) {
                    engine.finishFocus()
                } else if (s.phase.isBreak) {
                    engine.finishBreak()
                }
                // Clearing phaseEndAt together with the idle state leaves no end time behind for
                // the alarm logic.
                engine.phaseEndAt = 0L
                // Carries the set position forward, capped at longBreakEvery. For example, 3
                // completed with longBreakEvery 4 gives 4, and 4 completed gives 5, capped to 4.
                var nextSet = engine.completedFocusInSet + 1
                if (nextSet > engine.config.longBreakEvery) nextSet = engine.config.longBreakEvery
                engine.state.value = TimerState(phase = TimerPhase.IDLE, focusInSet = nextSet)
                // 停止服务(用户明确放弃本次番茄钟,不保活)。
                stopForegroundAndSelf()
                // Leaves without startForeground or ensureTicking; the service is already
                // stopping.
                return START_NOT_STICKY
            }
            ACTION_CONTINUE -> {
                // 超时模式 → 解封上限
                val s = engine.state.value
                // Applies only once per overtime. Re-basing overtimeStartedAt on the frozen
                // overtimeMillis keeps the elapsed overtime continuous when uncapping.
                if (s.overtimeMode && !s.overtimeUncapped) {
                    engine.overtimeStartedAt = engine.clock() - s.overtimeMillis
                    engine.state.value = s.copy(overtimeUncapped = true)
                }
            }
            // These, like any unmatched action, only refresh the notification and ticker below.
            ACTION_SYNC, null -> Unit
        }
        // Posts the current state as the foreground notification on every refreshing path.
        startForeground(
            TimerNotifications.NOTIFICATION_ID,
            TimerNotifications.build(this, engine.stateFlow.value, false, todayCompleted),
        )
        // 启动 ticker,让锁屏通知的轮播与每秒刷新在前台服务路径下也生效。
        ensureTicking()
        return START_STICKY
    }

    /**
     * 注册屏幕解锁广播监听。ACTION_USER_PRESENT / SCREEN_ON 都会触发。
     */
    private fun registerUnlockReceiver() {
        // Guard so repeated calls keep a single receiver.
        if (unlockReceiver != null) return
        val r = ScreenUnlockReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // Android 13+ 需声明 exported/not exported。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the flag argument must state the export mode; here it is
            // RECEIVER_EXPORTED.
            registerReceiver(r, filter, null, null, RECEIVER_EXPORTED)
        } else {
            registerReceiver(r, filter, null, null, 0)
        }
        unlockReceiver = r
    }

    /**
     * Shared teardown for the ticker reaching idle and for ACTION_STOP. It stops the alert, DND,
     * the alarm, the wake lock and KeepAlive, clears the snapshot so onCreate will not restore a
     * finished session, and cancels the ticker before the service leaves the foreground.
     */
    private fun stopForegroundAndSelf() {
        AlertManager.stopAlert(this)
        // 解除免打扰,取消 phase 闹钟
        clearDnd()
        (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(AlarmIntents.getPhaseAlarmIntent(this))
        // 释放休眠锁(防漏电)
        if (wakeLock?.isHeld == true) { try { wakeLock?.release() } catch (_: Throwable) {} }
        KeepAlive.stopKeepAlive(this)
        // 清持久化现场,防下次启动误恢复已结束的会话。
        sessionStore.prefs.edit().clear().apply()
        ticker?.cancel(); ticker = null
        // Reset so the first state emission after any later restart is not deduplicated away.
        lastNotifiedKey = null
        // 移除常驻通知并退出前台状态,随后 stopSelf() 结束服务。
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Rendered after the engine is idle, so the widget shows the stopped state.
        PetraWidgetProvider.render(this)
        // stopSelf comes last, after stopForeground has removed the notification.
        stopSelf()
    }

    /**
     * Action strings matched in onStartCommand. Any other action, or none, only refreshes the
     * notification and ticker.
     */
    companion object {
        const val ACTION_ALARM = "com.quaralio.pomodoro.ALARM"
        const val ACTION_CONTINUE = "com.quaralio.pomodoro.CONTINUE"
        const val ACTION_PAUSE = "com.quaralio.pomodoro.PAUSE"
        const val ACTION_SKIP = "com.quaralio.pomodoro.SKIP"
        const val ACTION_START = "com.quaralio.pomodoro.START"
        const val ACTION_STOP = "com.quaralio.pomodoro.STOP"
        const val ACTION_STOP_ALERT = "com.quaralio.pomodoro.STOP_ALERT"
        const val ACTION_SYNC = "com.quaralio.pomodoro.SYNC"
    }
}
