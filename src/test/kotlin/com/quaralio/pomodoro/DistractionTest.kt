/*
 * Drives PomodoroService under Robolectric to check how screen unlocks during a focus become
 * distractions, and when a reminder is posted. Each test resets the shared engine, its
 * last-distraction time and the stored settings. It then sends service actions and simulated
 * unlocks, letting real time and the main looper advance together. Finally it reads the engine's
 * distraction count and the alert notification. Unlocks are spaced with real sleeps around the
 * one-and-a-half-second window named in the tests.
 */
package com.quaralio.pomodoro

import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.Vibrator
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.alert.AlertManager
import app.alert.PomodoroController
import app.data.SettingsStore
import app.data.dataStore
import com.quaralio.pomodoro.service.PomodoroService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerState
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DistractionTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val engine get() = PomodoroController.engine
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var service: ServiceController<PomodoroService>

    @Before
    fun reset() {
        // The engine is a shared object that outlives each test, so its state and
        // lastDistractionAt are cleared here. Stored settings are cleared too, so every test
        // starts from defaults.
        engine.stateHolder.value = TimerState()
        engine.lastDistractionAt = 0L
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /**
     * Sleeps and advances the main looper in four equal steps, so wall-clock timing and
     * looper-posted work move forward together; the default is 200 ms in total.
     */
    private fun idle(ms: Long = 200) = repeat(4) {
        Thread.sleep(ms / 4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 4))
    }

    private fun settings(config: PomodoroConfig) {
        runBlocking { SettingsStore(app).updateSettings(config) }
        idle()
    }

    private fun send(action: String) {
        val intent = Intent(app, PomodoroService::class.java).setAction(action)
        // JUnit makes a new instance per test, so the controller is built and created on each
        // test's first send and reused for later commands.
        if (!::service.isInitialized) service = Robolectric.buildService(PomodoroService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, 1)
        idle()
    }

    /** A screen unlock as the device reports it: the keyguard usage event and the USER_PRESENT broadcast. */
    private fun unlock(atMs: Long = System.currentTimeMillis()) {
        shadowOf(app.getSystemService(UsageStatsManager::class.java)!!)
            .addEvent("android", atMs, UsageEvents.Event.KEYGUARD_HIDDEN)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
    }

    /**
     * A little over one second of real and looper time before counts are read.
     */
    private fun tick() = idle(1_100)

    private val count get() = engine.stateHolder.value.distractionCount
    private val reminder: Notification? get() = shadowOf(nm).getNotification(AlertManager.ALERT_NOTIFICATION_ID)

    @Test
    fun unlockDuringFocusCountsADistractionWithReminder() {
        settings(PomodoroConfig(distractionReminderEnabled = true, vibrationStrength = 80))
        send(PomodoroService.ACTION_START)
        unlock()
        tick()
        assertEquals(1, count)
        assertEquals("别分心了", reminder!!.extras.getString(Notification.EXTRA_TITLE))
        // With strength 80, the shadow vibrator records a 300 ms vibration.
        assertEquals(300L, shadowOf(app.getSystemService(Vibrator::class.java)!!).milliseconds)
    }

    @Test
    fun unlocksCloserThanOneAndAHalfSecondsCountOnce() {
        // Without usage access only the receiver counts.
        shadowOf(app.getSystemService(AppOpsManager::class.java)!!)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        send(PomodoroService.ACTION_START)
        // Two unlocks back to back fall within one window and add only one distraction.
        unlock()
        unlock()
        tick()
        assertEquals(1, count)

        // With usage access the service corrects the count from the keyguard events.
        shadowOf(app.getSystemService(AppOpsManager::class.java)!!)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Waits past the 1.5 s window so that a new unlock can count again. The two keyguard
        // events placed 1.2 s apart still share one window, so the count goes only from 1 to 2.
        Thread.sleep(1_600)
        val now = System.currentTimeMillis()
        unlock(now - 1_200)
        unlock(now)
        tick()
        assertEquals(2, count)
    }

    @Test
    fun unlocksDuringAPauseAreNotCounted() {
        send(PomodoroService.ACTION_START)
        unlock()
        send(PomodoroService.ACTION_PAUSE)
        // Two seconds is past the window, so this unlock would count if pauses did not exclude it;
        // resuming afterwards still leaves the count at 1.
        Thread.sleep(2_000)
        unlock()
        tick()
        send(PomodoroService.ACTION_START)
        tick()
        assertEquals(1, count)
        // Another wait past the window, so this unlock during the resumed focus counts.
        Thread.sleep(2_000)
        unlock()
        tick()
        assertEquals(2, count)
    }

    @Test
    fun reminderOnlyOnANewDistractionWithTheSettingOn() {
        send(PomodoroService.ACTION_START)
        unlock()
        tick()
        assertNull("the reminder is off by default", reminder)

        // Turning the reminder on, then pausing and resuming, adds no distraction and posts
        // nothing. Only the later unlock, 1.6 s on, both counts and reminds.
        settings(PomodoroConfig(distractionReminderEnabled = true))
        send(PomodoroService.ACTION_PAUSE)
        send(PomodoroService.ACTION_START)
        tick()
        assertEquals(1, count)
        assertNull("no new distraction, no reminder", reminder)

        Thread.sleep(1_600)
        unlock()
        tick()
        assertEquals(2, count)
        assertEquals("别分心了", reminder!!.extras.getString(Notification.EXTRA_TITLE))
    }
}
