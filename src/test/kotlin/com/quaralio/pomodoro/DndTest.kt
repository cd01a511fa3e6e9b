/*
 * Checks that PomodoroService sets the system interruption filter to priority during a running
 * focus when the do-not-disturb setting is on, and back to all on pause, break, stop, setting off
 * or service end. Each test resets the shared engine state and the stored settings, and starts
 * from the all filter. The helpers store a config with only dndEnabled set and send actions
 * through one ServiceController. After each step they idle 200 ms of real and looper time, so the
 * service reacts before the filter is read.
 */
package com.quaralio.pomodoro

import android.app.Application
import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.alert.PomodoroController
import app.data.SettingsStore
import app.data.dataStore
import com.quaralio.pomodoro.service.PomodoroService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class DndTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var service: ServiceController<PomodoroService>

    @Before
    fun reset() {
        PomodoroController.engine.stateHolder.value = TimerState()
        runBlocking { app.dataStore.edit { it.clear() } }
        nm.setInterruptionFilter(INTERRUPTION_FILTER_ALL)
    }

    private fun idle() = repeat(4) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Writes a whole PomodoroConfig with only dndEnabled given, so every other setting takes its
     * default.
     */
    private fun dnd(on: Boolean) {
        runBlocking { SettingsStore(app).updateSettings(PomodoroConfig(dndEnabled = on)) }
        idle()
    }

    private fun send(action: String) {
        val intent = Intent(app, PomodoroService::class.java).setAction(action)
        if (!::service.isInitialized) service = Robolectric.buildService(PomodoroService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, 1)
        idle()
    }

    private val filter get() = nm.currentInterruptionFilter

    @Test
    fun focusSetsPriorityFilterAndPauseBreakStopRestoreIt() {
        // Policy access is granted so the service may change the filter; the second test's last
        // part checks that nothing changes without it.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        dnd(true)
        send(PomodoroService.ACTION_START)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, filter)
        send(PomodoroService.ACTION_PAUSE)
        assertEquals(INTERRUPTION_FILTER_ALL, filter)
        send(PomodoroService.ACTION_START)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, filter)
        send(PomodoroService.ACTION_SKIP) // to the short break
        assertEquals(INTERRUPTION_FILTER_ALL, filter)
        send(PomodoroService.ACTION_SKIP) // focus again
        assertEquals(INTERRUPTION_FILTER_PRIORITY, filter)
        send(PomodoroService.ACTION_STOP)
        assertEquals(INTERRUPTION_FILTER_ALL, filter)
    }

    @Test
    fun settingAndServiceEndRestoreAndNoAccessLeavesItAlone() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(INTERRUPTION_FILTER_ALARMS) // the user's own, which a pause leaves alone
        send(PomodoroService.ACTION_START)
        send(PomodoroService.ACTION_PAUSE)
        assertEquals("the setting is off", INTERRUPTION_FILTER_ALARMS, filter)
        nm.setInterruptionFilter(INTERRUPTION_FILTER_ALL)
        send(PomodoroService.ACTION_START)
        dnd(true) // the running focus follows the setting as it changes
        assertEquals(INTERRUPTION_FILTER_PRIORITY, filter)
        dnd(false)
        assertEquals(INTERRUPTION_FILTER_ALL, filter)
        dnd(true)
        // Destroying the service while a focus runs with the setting on returns the filter to all.
        service.destroy()
        idle()
        assertEquals(INTERRUPTION_FILTER_ALL, filter)

        // Without policy access the user's own filter stays as it is, through focus and pause.
        nm.setInterruptionFilter(INTERRUPTION_FILTER_ALARMS)
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        // The engine is shared, so its state is reset by hand, and a new service replaces the
        // destroyed one. Later sends reuse it because service is already set.
        PomodoroController.engine.stateHolder.value = TimerState()
        service = Robolectric.buildService(PomodoroService::class.java).create()
        send(PomodoroService.ACTION_START)
        send(PomodoroService.ACTION_PAUSE)
        assertEquals(INTERRUPTION_FILTER_ALARMS, filter)
    }
}
