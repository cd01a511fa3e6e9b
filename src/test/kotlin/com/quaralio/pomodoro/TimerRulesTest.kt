/*
 * Checks the timer's rules by sending the service's actions and moving time forward through the
 * harness, then reading the shared `state`, the alerts, today's totals and the phase alarm. Each
 * test begins with `start`, which stores a config and sends `ACTION_START` with it. The tests
 * cover the phase cycle and long-break spacing, the alert timeout and overtime cap, and how pause
 * keeps the remaining time. They also cover skip and stop, which record the time done without
 * ringing.
 */
package com.quaralio.pomodoro

import app.alert.AlertManager
import app.data.SettingsStore
import com.quaralio.pomodoro.service.PomodoroService.Companion.ACTION_CONTINUE
import com.quaralio.pomodoro.service.PomodoroService.Companion.ACTION_PAUSE
import com.quaralio.pomodoro.service.PomodoroService.Companion.ACTION_SKIP
import com.quaralio.pomodoro.service.PomodoroService.Companion.ACTION_START
import com.quaralio.pomodoro.service.PomodoroService.Companion.ACTION_STOP
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerPhase.FOCUS
import timer.pomodoro.TimerPhase.LONG_BREAK
import timer.pomodoro.TimerPhase.SHORT_BREAK

/** The rules the timer jobs rest on, driven through the service's intents. */
@RunWith(RobolectricTestRunner::class)
class TimerRulesTest : TimerHarness() {
    private fun start(config: PomodoroConfig = PomodoroConfig.DEFAULT) {
        // Writes the config to `SettingsStore` before sending the same config with the start
        // action, so both carry the same values; `idle(300)` lets the service act before `state`
        // is read.
        runBlocking { SettingsStore(app).updateSettings(config) }
        send(ACTION_START, config); idle(300)
    }

    @Test fun phasesCycleWithALongBreakAfterLongBreakEveryFocusPhasesWhenOn() {
        fun cycle(config: PomodoroConfig): List<Pair<TimerPhase, Long>> {
            start(config)
            // Dividing by 60_000 turns `totalMillis` into whole minutes, so a 7-minute focus phase
            // of 420_000 ms is recorded as 7.
            val seen = mutableListOf(state.phase to state.totalMillis / 60_000)
            // Four transitions after the first phase give five entries; each one ends the current
            // phase, then skips to the next.
            repeat(4) { endPhase(); send(ACTION_SKIP); idle(300); seen += state.phase to state.totalMillis / 60_000 }
            send(ACTION_STOP)
            return seen
        }
        val config = PomodoroConfig(focusMinutes = 7, shortBreakMinutes = 3, longBreakMinutes = 9, longBreakEvery = 2)
        // With `longBreakEvery = 2`, the second focus phase is followed by the long break instead
        // of a short one.
        assertEquals(listOf(FOCUS to 7L, SHORT_BREAK to 3L, FOCUS to 7L, LONG_BREAK to 9L, FOCUS to 7L), cycle(config))
        assertEquals(listOf(FOCUS to 7L, SHORT_BREAK to 3L, FOCUS to 7L, SHORT_BREAK to 3L, FOCUS to 7L),
            cycle(config.copy(longBreakEnabled = false)))
    }

    @Test fun theAlertStopsByTimeoutAndOvertimeIsCappedAtFiveMinutesUntilContinued() {
        ringWith()
        // The content URI points to a sound that does not exist, yet the next assertion expects
        // the player to be playing.
        start(PomodoroConfig(soundUri = "content://media/internal/audio/media/404")) // a sound that is gone
        endPhase()
        assertTrue("an unplayable sound falls back to the default", AlertManager.player?.isPlaying == true)
        // Idles a little past ten seconds, after which the player is expected to be gone and the
        // vibrator cancelled.
        idle(10_500)
        assertNull("the alert stops after alertDurationSeconds", AlertManager.player)
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isCancelled)
        // Ten minutes past the phase end, overtime is expected to stand at exactly five minutes,
        // not ten.
        elapse(10 * 60_000L); idle()
        assertEquals(5 * 60_000L, state.overtimeMillis)
        send(ACTION_CONTINUE)
        // After `ACTION_CONTINUE`, ten more minutes bring overtime to at least 15 minutes, so the
        // five-minute cap no longer holds.
        elapse(10 * 60_000L); idle()
        assertTrue(state.overtimeMillis >= 15 * 60_000L)
    }

    @Test fun pauseKeepsTheRemainingTimeAndCancelsTheAlarmWhichResumeSchedulesAgain() {
        start()
        elapse(10 * 60_000L); idle()
        send(ACTION_PAUSE); idle(300)
        val left = state.remainingMillis
        // A range rather than an exact value, because the idles add a little time beyond the ten
        // elapsed minutes.
        assertTrue(left in 14 * 60_000L..15 * 60_000L)
        assertNull(phaseAlarm())
        elapse(3 * 60_000L); idle()
        // Three more minutes while paused leave the remaining time unchanged.
        assertEquals(left, state.remainingMillis)
        send(ACTION_START); idle(300)
        // On resume the alarm must fire about `left` from now; the 3_000 ms tolerance covers the
        // idle before the check.
        assertEquals((System.currentTimeMillis() + left).toDouble(), phaseAlarm()!!.triggerAtTime.toDouble(), 3_000.0)
    }

    @Test fun skipAndStopRecordThePartDoneWithoutRinging() {
        ringWith()
        start()
        elapse(3 * 60_000L); send(ACTION_SKIP); idle()
        assertEquals(SHORT_BREAK, state.phase)
        assertTrue(alerts().isEmpty())
        assertNull(AlertManager.player)
        // A skipped focus phase adds no pomodoro, yet its three minutes still count toward focus
        // time.
        assertEquals(0, today().pomodoroCount)
        assertEquals(3L, today().focusMillis / 60_000)
        elapse(2 * 60_000L); send(ACTION_STOP); idle()
        assertEquals(TimerPhase.IDLE, state.phase)
        // The two minutes spent in the break before stopping are recorded as break time.
        assertEquals(2L, today().breakMillis / 60_000)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertNull(phaseAlarm())
        assertFalse(alerts().isNotEmpty())
    }
}
