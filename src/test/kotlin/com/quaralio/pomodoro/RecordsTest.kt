/*
 * Checks that phases ended in the service reach the stats records and the screen, and how the
 * stats DAO sums rows per day, lists days in a range and counts the streak. The UI test keeps
 * MainActivity on screen while it sends start, alarm and skip intents to a PomodoroService
 * controller. The other tests insert FocusSession rows straight through the DAO. The engine is the
 * process-wide object held by PomodoroController, so idleEngine restores its default config, a
 * zero completedFocusInSet and a fresh TimerState before each test.
 */
package com.quaralio.pomodoro

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.alert.PomodoroController
import app.data.DateUtils
import app.stats.DailyStat
import com.quaralio.pomodoro.data.AppDatabase
import com.quaralio.pomodoro.data.FocusSessionRepository
import com.quaralio.pomodoro.service.PomodoroService
import focus.FocusSession
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerState

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordsTest {
    private val engine = PomodoroController.engine
    private val app: Application by lazy { ApplicationProvider.getApplicationContext() }
    private val dao by lazy { AppDatabase.get(app).statsDao() }
    /**
     * Milliseconds in a minute; durations and expected sums are written as multiples of it, so 25
     * * min is 1_500_000.
     */
    private val min = 60_000L

    @Before
    fun idleEngine() {
        engine.config = PomodoroConfig.DEFAULT
        engine.completedFocusInSet = 0
        engine.state.value = TimerState()
    }

    /**
     * Builds an explicit intent for PomodoroService that carries the action and runs
     * onStartCommand through the controller, with flags 0 and start id 1 on every call.
     */
    private fun send(service: ServiceController<PomodoroService>, action: String) =
        service.withIntent(Intent(app, PomodoroService::class.java).setAction(action)).startCommand(0, 1)

    /** The running phase reaches its end: the alarm advances the engine, which ends the phase. */
    private fun runOut(service: ServiceController<PomodoroService>) {
        // Moving the phase end to the engine's own current time makes the phase due at once, so no
        // real time has to pass before the alarm command.
        engine.phaseEndAt = engine.clock()
        send(service, PomodoroService.ACTION_ALARM)
    }

    @Test
    fun phasesEndedInTheServiceShowInTodaysFiguresTheStreakAndTheNotification() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiTree(activity)
        ui.idle(500)
        val service = Robolectric.buildService(PomodoroService::class.java).create()
        send(service, PomodoroService.ACTION_START)
        runOut(service)            // a completed 25-minute focus
        send(service, PomodoroService.ACTION_SKIP)
        runOut(service)            // a 5-minute short break
        ui.idle(1500)

        val texts = ui.texts()
        // Each figure is the text right after its label in the screen's text list; a missing label
        // gives indexOf -1 and so reads the first text instead.
        fun figure(label: String) = texts[texts.indexOf(label) + 1]
        assertEquals(texts.toString(), listOf("1", "25m", "5m", "0"), listOf("今日番茄", "专注时长", "休息时长", "分心").map(::figure))
        assertTrue(texts.toString(), "🔥 连续1天" in texts)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Stopped, so no running timer is left to the next test of this JVM.
        send(service, PomodoroService.ACTION_STOP)
        service.destroy()
        assertTrue(notes.map { it.extras.getString(Notification.EXTRA_TEXT) }.toString(),
            notes.any { it.extras.getString(Notification.EXTRA_TEXT)!!.endsWith("今日 1 番茄") })
    }

    /**
     * Inserts one row for the given day key and type string, with millis in the three duration
     * positions and zero in the first two.
     */
    private fun session(day: String, type: String, millis: Long, completed: Boolean = true, distractions: Int = 0) =
        runBlocking { dao.insertSession(FocusSession(0, 0, millis, millis, millis, completed, distractions, day, type)) }

    @Test
    fun onlyCompletedFocusCountsAsAPomodoroAndFocusAndBreakTimesSumApart() = runBlocking {
        session("2026-03-04", "FOCUS", 25 * min, distractions = 2)
        session("2026-03-04", "FOCUS", 10 * min, completed = false, distractions = 1)
        session("2026-03-04", "SHORT_BREAK", 5 * min)
        session("2026-03-04", "LONG_BREAK", 15 * min)
        session("2026-03-06", "FOCUS", 25 * min)
        // The pomodoro count is 1 because the 10-minute focus is not completed, yet focus time
        // takes both, 25 + 10 = 35 minutes; breaks add 5 + 15 = 20; distractions add 2 + 1 = 3;
        // the row two days later adds nothing.
        assertEquals(DailyStat("2026-03-04", 1, 35 * min, 20 * min, 3), dao.observeStatsForDay("2026-03-04").first())
        // A day without rows gives zeros for the day, and no entry in a range.
        assertEquals(DailyStat("2026-03-05", 0, 0, 0, 0), dao.observeStatsForDay("2026-03-05").first())
        assertEquals(listOf("2026-03-04", "2026-03-06"), dao.observeStatsBetween("2026-03-01", "2026-03-31").first().map { it.dayKey })
    }

    @Test
    fun theStreakRunsBackAcrossAMonthStartAndStopsAtAGap() = runBlocking {
        val cal = Calendar.getInstance()
        fun daysAgo(n: Int): String {
            val c = cal.clone() as Calendar
            c.add(Calendar.DATE, -n)
            return DateUtils.DATE_FORMAT.format(c.time)
        }
        // Yesterday back to the last day of the month before; nothing completed today.
        val span = cal.get(Calendar.DAY_OF_MONTH)
        // On the 10th, for example, span is 10: days 1 to 9 and the last day of the month before
        // each get a completed focus, and the row at span + 2 leaves one empty day before it,
        // which ends the run.
        for (n in 1..span) session(daysAgo(n), "FOCUS", 25 * min)
        session(daysAgo(span + 2), "FOCUS", 25 * min)
        session(daysAgo(0), "FOCUS", 3 * min, completed = false)
        session(daysAgo(0), "SHORT_BREAK", 5 * min)
        // Today has only an unfinished focus and a break, which neither extend nor end the count,
        // so the streak equals span.
        assertEquals(span, FocusSessionRepository(app).streakDays().first())
        assertEquals("2026-12-31", DateUtils.previousDay("2027-01-01"))
    }
}

