/*
 * Tests the home-screen widget through Robolectric's shadow `AppWidgetManager`. A widget is placed
 * before each test. The shared `PomodoroController.engine` is then either set directly or driven
 * by starting `PomodoroService` with the intents the widget's buttons send. Each change is wrapped
 * in `redraw`, so the main looper and the provider's background drawing finish before the widget's
 * views are read. `save` writes PNG snapshots of the widget to target/.
 */
package com.quaralio.pomodoro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.alert.PomodoroController
import app.data.SettingsStore
import com.quaralio.pomodoro.service.PomodoroService
import com.quaralio.pomodoro.widget.PetraWidgetProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerState

/**
 * Native graphics mode gives real bitmaps, which `save` and the bitmap size checks depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private var id = 0
    /**
     * A getter, so every access fetches the widget's view again after the latest redraw.
     */
    private val view: View get() = widgets.getViewFor(id)
    private fun <T : View> find(viewId: Int): T = view.findViewById<T>(viewId)!!
    private val clock: Chronometer get() = find(R.id.widget_minibar)
    private val idleText: TextView get() = find(R.id.widget_clock_idle)
    /**
     * Expects the canvas `ImageView` to hold a `BitmapDrawable`; any other drawable makes the cast
     * throw.
     */
    private val bitmap: Bitmap get() = (find<ImageView>(R.id.widget_canvas).drawable as BitmapDrawable).bitmap

    @Before
    fun placeWidget() {
        // The engine is shared by all tests, so its state and phase end are reset before a widget
        // is placed.
        PomodoroController.engine.state.value = TimerState()
        PomodoroController.engine.phaseEndAt = 0L
        // Creating the widget inside `redraw` makes its first render complete before any test
        // reads it.
        id = redraw { widgets.createWidget(PetraWidgetProvider::class.java, R.layout.widget_petra) }
    }

    /** Runs [action], then lets the main looper and the provider's background drawing finish. */
    private fun <T> redraw(action: () -> T): T = action().also {
        // The main looper is idled first, so provider work posted there has launched its
        // coroutines before they are joined.
        shadowOf(Looper.getMainLooper()).idle()
        // Joins only the children present at this moment; `toList` takes a snapshot of them.
        runBlocking { PetraWidgetProvider.scope.coroutineContext.job.children.toList().joinAll() }
    }

    /** Writes the widget as the home screen shows it (bitmap, clock and buttons) to target/. */
    private fun save(name: String) = File("target/widget-$name.png").outputStream().use {
        val shot = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Measures and lays out the view at exactly the bitmap's size, so the clock and buttons
        // are drawn over it at that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(shot.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(shot.height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, shot.width, shot.height)
        view.draw(Canvas(shot))
        shot.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /**
     * Chronometer has no public getter for whether it is running, so the private `mStarted` field
     * is read by reflection.
     */
    private fun started(c: Chronometer) = Chronometer::class.java.getDeclaredField("mStarted").let {
        it.isAccessible = true
        it.getBoolean(c)
    }

    @Test
    fun buttonsDriveTheServiceAndTheWidgetFollows() {
        assertEquals("25:00", idleText.text.toString())
        save("idle")

        // Clicking play only sends an intent; the test takes it from the shadow application and
        // runs the service with it by hand.
        redraw { find<View>(R.id.widget_btn_play).performClick() }
        val startIntent = shadowOf(app).nextStartedService
        assertEquals(PomodoroService.ACTION_START, startIntent.action)
        val service = redraw { Robolectric.buildService(PomodoroService::class.java, startIntent).create().startCommand(0, 1) }
        val running = PomodoroController.engine.state.value
        assertTrue(running.phase == TimerPhase.FOCUS && running.running)
        assertEquals(View.VISIBLE, clock.visibility)
        assertEquals(View.GONE, idleText.visibility)
        assertEquals("25:00", clock.text.toString())
        save("running")

        redraw { find<View>(R.id.widget_btn_pause).performClick() }
        val pauseIntent = shadowOf(app).nextStartedService
        assertEquals(PomodoroService.ACTION_PAUSE, pauseIntent.action)
        redraw { service.withIntent(pauseIntent).startCommand(0, 2) }
        val paused = PomodoroController.engine.state.value
        assertTrue(paused.paused && !started(clock) && !clock.isCountDown)
        // `formatElapsedTime` takes seconds, so for example 1_490_000 ms left becomes 1490 s and
        // shows "24:50".
        assertEquals(DateUtils.formatElapsedTime(paused.remainingMillis / 1000), clock.text.toString())
        save("paused")
        service.destroy()
    }

    @Test
    fun idleClockShowsTheStoredFocusMinutes() {
        runBlocking {
            val store = SettingsStore(app)
            store.updateSettings(store.config.first().copy(focusMinutes = 40))
        }
        // The `finally` block restores 25 minutes even if the assertion fails, so the stored value
        // is not left changed for other tests.
        try {
            redraw { PetraWidgetProvider.render(app) }
            assertEquals("40:00", idleText.text.toString())
        } finally {
            runBlocking { SettingsStore(app).let { it.updateSettings(it.config.first().copy(focusMinutes = 25)) } }
        }
        assertEquals(View.GONE, clock.visibility)
    }

    @Test
    fun runningCountsDownAndPausedStandsAtTheTimeLeft() {
        // 90_000 ms left of a 1_500_000 ms focus phase.
        val state = TimerState(TimerPhase.FOCUS, totalMillis = 1_500_000, remainingMillis = 90_000, running = true)
        PomodoroController.engine.state.value = state
        redraw { PetraWidgetProvider.render(app) }
        assertTrue(clock.isCountDown && started(clock))
        // A countdown chronometer's base is now plus the time left; the difference is exact
        // because the clock does not advance between render and read.
        assertEquals(90_000L, clock.base - SystemClock.elapsedRealtime())
        assertEquals("01:30", clock.text.toString())

        // The same state, now paused, must freeze the clock at "01:30" and keep it visible.
        PomodoroController.engine.state.value = state.copy(running = false)
        redraw { PetraWidgetProvider.render(app) }
        assertTrue(!clock.isCountDown && !started(clock))
        assertEquals("01:30", clock.text.toString())
        assertEquals(View.VISIBLE, clock.visibility)
    }

    @Test
    fun bitmapSizeIsClampedToUsableBounds() {
        val manager = AppWidgetManager.getInstance(app)
        fun sized(dp: Int): Pair<Int, Int> {
            // Sets both the maximum width and minimum height to the same dp value.
            manager.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, dp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, dp)
            })
            redraw { PetraWidgetProvider.render(app) }
            return bitmap.width to bitmap.height
        }
        // A 10 dp widget is raised to a 200×90 px bitmap, and a 5000 dp widget is lowered to
        // 1600×800 px.
        assertEquals(200 to 90, sized(10))
        assertEquals(1600 to 800, sized(5000))
    }
}
