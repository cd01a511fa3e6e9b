/*
 * TimerHarness runs PomodoroService the way the system would for these tests. Controls start
 * intents, through PomodoroController.onServiceAction or UI clicks. deliver hands each intent to
 * one service controller and builds a new one after the last has stopped itself. Time passes by
 * moving the engine's timestamps back with elapse and then pumping the main looper with idle, so
 * the service's ticker finds the change. Before and after each test the shared engine is reset,
 * the controller reattached and default settings written. TimerJobsTest covers the timer tab
 * controls, a phase running out into overtime with its alert, the idle dial drag, the foreground
 * notification with session restore, and the phase-end alarm.
 */
package com.quaralio.pomodoro

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.RingtoneManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import app.alert.AlertManager
import app.alert.PomodoroController
import app.data.SettingsStore
import app.stats.DailyStat
import com.quaralio.pomodoro.data.FocusSessionRepository
import com.quaralio.pomodoro.service.PomodoroService
import com.quaralio.pomodoro.service.PomodoroService.Companion.ACTION_ALARM
import com.quaralio.pomodoro.service.PomodoroService.Companion.ACTION_START
import data.DayKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerState
import java.time.Duration
import java.util.Date

/** Runs the service as Android would: each intent the app starts is handed to it; a service that stopped itself is gone. */
abstract class TimerHarness {
    /**
     * Getters, so each read sees the current application and, below, the engine's current state.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val engine = PomodoroController.engine
    val state: TimerState get() = engine.state.value
    /**
     * Null until deliver builds the first service; deliver drops it once it has stopped itself.
     */
    var service: ServiceController<PomodoroService>? = null
    /**
     * Raised before each command, so commands get ids 1, 2, 3 and so on; each test's new instance
     * starts again from 0.
     */
    private var startId = 0
    val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun resetEngine() {
        engine.state.value = TimerState(); engine.completedFocusInSet = 0; engine.config = PomodoroConfig.DEFAULT
        PomodoroController.attach(app)
        runBlocking { SettingsStore(app).updateSettings(PomodoroConfig.DEFAULT) } // the store outlives a test too
    }

    /** The engine is process-wide: the next test class starts from an idle timer too. */
    @After fun endService() {
        // The service is destroyed and any alert stopped before resetEngine reattaches the
        // controller and rewrites the default settings.
        service?.destroy(); AlertManager.stopAlert(app); resetEngine()
    }

    /** Hands the started intents to the service; returns their actions. */
    fun deliver(): List<String?> = generateSequence { shadowOf(app).nextStartedService }.toList().map { intent ->
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) { service!!.destroy(); service = null }
        val s = service ?: Robolectric.buildService(PomodoroService::class.java, intent).create().also { service = it }
        s.withIntent(intent).startCommand(0, ++startId)
        intent.action
    }

    fun send(action: String, config: PomodoroConfig? = null) { PomodoroController.onServiceAction(action, config); deliver() }

    /** Lets [ms] of the running phase pass on the engine's clock. */
    fun elapse(ms: Long) { engine.phaseEndAt -= ms; engine.phaseStartedAt -= ms; engine.overtimeStartedAt -= ms }

    /**
     * Four rounds, each sleeping 60 ms of real time for other threads and advancing the main
     * looper by a quarter of ms; the default 1000 gives four steps of 250 ms.
     */
    fun idle(ms: Long = 1000) = repeat(4) { Thread.sleep(60); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 4)) }

    /** Runs the phase out and lets the service's ticker see it. */
    fun endPhase() { elapse(state.remainingMillis + 1_000); idle() }

    fun today(): DailyStat = runBlocking {
        FocusSessionRepository(app).dao.observeStatsForDay(DayKey.formatter.format(Date())).first()
    }

    /**
     * The phase-end alarm is the one scheduled with AlarmClockInfo; singleOrNull gives null when
     * there is none or more than one.
     */
    fun phaseAlarm() = alarms.scheduledAlarms.singleOrNull { it.alarmClockInfo != null }
    fun alerts() = notes.allNotifications.filter { it.channelId == "pomodoro_alert_v3" }
    /**
     * 8601 is the id the service runs in the foreground with, as the foreground test asserts.
     */
    fun timerNote(): Notification? = notes.getNotification(8601)
    /**
     * Fires the action's PendingIntent as a tap would, then delivers what it started; first throws
     * if no action has that title.
     */
    fun tap(n: Notification, title: String) { n.actions.first { it.title == title }.actionIntent.send(); deliver(); idle(300) }
    /**
     * Gives the URI, by default the notification ringtone, a known 1000 ms duration so the alert
     * player can prepare and start.
     */
    fun ringWith(uri: android.net.Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimerJobsTest : TimerHarness() {
    private lateinit var activity: MainActivity

    private fun timerTab(): UiTree {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the permission dialog is up while core permissions are missing; a user closes it (稍后再说 on the first run)
        return UiTree(activity).apply { idle(500); click(if ("稍后再说" in texts()) "稍后再说" else "完成") }
    }

    private fun UiTree.dialText() = drawnTexts().first { it.matches(Regex("\\d\\d:\\d\\d")) }
    private fun UiTree.after(label: String) = texts().let { it[it.indexOf(label) + 1] }


    @Test fun theKnobRunsAFocusTimerThatPausesResumesSkipsAndStops() {
        val ui = timerTab()
        // About a second after start the dial reads 24:5x. After pausing, a minute on the clock
        // changes nothing, and resuming stays within 3 s of the paused value.
        ui.click("开始"); deliver(); ui.idle(1200)
        assertEquals(TimerPhase.FOCUS, state.phase)
        assertTrue(ui.dialText(), ui.dialText().matches(Regex("24:5\\d")))
        ui.click("暂停"); deliver()
        val left = state.remainingMillis
        elapse(60_000); ui.idle()
        assertEquals(left, state.remainingMillis)
        assertTrue("继续" in ui.texts())
        ui.click("继续"); deliver(); ui.idle()
        assertTrue(state.running && state.remainingMillis in left - 3_000..left)
        ui.click("跳过"); deliver(); ui.idle()
        assertEquals(TimerPhase.SHORT_BREAK, state.phase)
        assertTrue(ui.dialText(), ui.dialText().matches(Regex("0[45]:\\d\\d")))
        // Two minutes into the break, giving up returns to idle and still records those 2 minutes
        // as break time.
        elapse(2 * 60_000); ui.click("放弃"); deliver(); ui.idle()
        assertEquals(TimerPhase.IDLE, state.phase)
        assertEquals("25:00", ui.dialText())
        assertEquals("2m", ui.after("休息时长"))
    }

    @Test fun aPhaseThatRunsOutIsRecordedRingsAndGoesIntoOvertime() {
        ringWith()
        val ui = timerTab()
        ui.click("开始"); deliver()
        // The elapsed 25 minutes are the whole default focus, so after one idle the phase is
        // recorded, the alert rings and overtime begins.
        elapse(25 * 60_000L); ui.idle(1500)
        assertTrue(state.overtimeMode)
        assertEquals(1, today().pomodoroCount)
        assertEquals(25L, today().focusMillis / 60_000)
        assertEquals("已完成一个番茄 🍅", alerts().single().extras.getString(Notification.EXTRA_TITLE))
        val player = shadowOf(AlertManager.player!!)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(AlertManager.player!!.isLooping)
        assertEquals(0.8f, player.leftVolume, 0.001f)
        assertEquals(800L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // Continuing the focus after the alert sets overtimeUncapped and stops the alert player.
        ui.idle(500); assertTrue(ui.texts().toString(), "继续专注" in ui.texts()); ui.click("继续专注"); deliver()
        assertTrue(state.overtimeUncapped)
        assertNull("the next control stops the alert", AlertManager.player)
        ui.click("去休息"); deliver()
        assertEquals(TimerPhase.SHORT_BREAK, state.phase)
    }

    @Test fun draggingTheIdleDialSetsAndSavesTheFocusMinutes() {
        val ui = timerTab()
        // the dial's centre and radius, from where and how large it draws its time
        val root = activity.window.decorView
        var dialCircle = FloatArray(3)
        root.draw(object : Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // Records the dial from the drawn 25:00: x as given, y moved from the baseline to
                // the text's middle (ascent is negative), and a radius taken from the text size.
                if (text == "25:00") dialCircle = floatArrayOf(x, y + (paint.descent() + paint.ascent()) / 2f, paint.textSize / 0.36f)
                    .also { @Suppress("DEPRECATION") matrix.mapPoints(it, 0, it, 0, 1) }
                super.drawText(text, x, y, paint)
            }
        })
        val down = SystemClock.uptimeMillis()
        // Minute m points at m * 6 - 90 degrees, 6 degrees a minute with minute 0 at the top, at
        // 0.6 of the radius; minute 15 gives 0 degrees, straight right of the centre.
        fun touch(action: Int, minute: Double, t: Long) = Math.toRadians(minute * 6 - 90).let { angle ->
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + t, action,
                dialCircle[0] + 0.6f * dialCircle[2] * Math.cos(angle).toFloat(), dialCircle[1] + 0.6f * dialCircle[2] * Math.sin(angle).toFloat(), 0))
            ui.idle(20)
        }
        touch(MotionEvent.ACTION_DOWN, 1.0, 0)
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, 1.0 + 14.0 * i / 20, 10L * i)
        assertEquals("shown live", "15:00", ui.dialText())
        assertEquals("saved only on release", 25, runBlocking { SettingsStore(app).settings.first() }.focusMinutes)
        touch(MotionEvent.ACTION_UP, 15.0, 300)
        ui.idle(500)
        assertEquals(15, runBlocking { SettingsStore(app).settings.first() }.focusMinutes)
        ui.click("开始"); deliver()
        assertEquals(15 * 60_000L, state.totalMillis)
    }

    @Test fun theServiceRunsInTheForegroundWithItsNotificationAndRestoresItsSession() {
        send(ACTION_START); idle(300)
        val svc = shadowOf(service!!.get())
        assertEquals(8601, svc.lastForegroundNotificationId)
        val note = timerNote()!!
        assertEquals("专注中", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("暂停", "跳过", "停止"), note.actions.map { it.title })
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        tap(note, "暂停")
        assertFalse(state.running)
        assertEquals("专注中(已暂停)", timerNote()!!.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // the process dies; the system creates the service again
        val left = state.remainingMillis
        // Destroying the service and clearing the engine's state acts as the process dying;
        // creating the service again brings back the paused focus with the same time left.
        service!!.destroy(); engine.state.value = TimerState()
        service = Robolectric.buildService(PomodoroService::class.java).create()
        assertEquals(TimerPhase.FOCUS, state.phase)
        assertEquals(left, state.remainingMillis)
        tap(timerNote()!!, "继续")
        assertTrue(state.running)
        tap(timerNote()!!, "停止")
        assertEquals(TimerPhase.IDLE, state.phase)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertNull(timerNote())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun thePhaseEndAlarmReachesTheReceiverWhichAdvancesTheTimer() {
        send(ACTION_START); idle(300)
        val alarm = phaseAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(engine.phaseEndAt, alarm.triggerAtTime)
        elapse(25 * 60_000L)
        // Firing the alarm broadcasts its intent; idling the main looper lets the receiver run,
        // and the only intent it starts is ACTION_ALARM.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ACTION_ALARM), deliver())
        assertTrue(state.overtimeMode)
        idle(300)
        assertNull("no phase end is due in overtime", phaseAlarm())
    }
}
