/*
 * Draws the home-screen widget and routes its four buttons to the timer service. A button tap
 * arrives as a broadcast, is forwarded through PomodoroController as a service action, and then
 * triggers render, which onUpdate also calls. render reads the engine state, then loads today's
 * distraction count and the focus length on a one-at-a-time coroutine scope. It draws a bitmap
 * with WidgetRenderer for each widget id and pushes RemoteViews holding a chronometer and click
 * intents. Debuggable builds also write the bitmap to a PNG file, even when no widget is placed.
 */
package com.quaralio.pomodoro.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import app.alert.PomodoroController
import app.stats.ConfigRepository
import app.stats.DailyStat
import com.quaralio.pomodoro.MainActivity
import com.quaralio.pomodoro.R
import com.quaralio.pomodoro.data.FocusSessionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.File
import java.util.Date
import render.WidgetRenderer
import timer.pomodoro.TimerPhase

class PetraWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so that standard widget broadcasts still reach onUpdate, and the button
        // actions are handled on top of it.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_START -> PomodoroController.sendServiceIntent(context, "com.quaralio.pomodoro.START")
            ACTION_PAUSE -> PomodoroController.sendServiceIntent(context, "com.quaralio.pomodoro.PAUSE")
            ACTION_STOP  -> PomodoroController.sendServiceIntent(context, "com.quaralio.pomodoro.STOP")
            ACTION_SKIP  -> PomodoroController.sendServiceIntent(context, "com.quaralio.pomodoro.SKIP")
        }
        // Only the four button actions redraw here, because system update broadcasts already reach
        // render through onUpdate.
        if (intent.action in WIDGET_ACTIONS) {
            render(context)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // The passed ids and manager are unused, because render looks up every id of this provider
        // itself.
        render(context)
    }

    companion object {
        private const val ACTION_START = "com.quaralio.pomodoro.widget.START"
        private const val ACTION_PAUSE = "com.quaralio.pomodoro.widget.PAUSE"
        private const val ACTION_STOP = "com.quaralio.pomodoro.widget.STOP"
        private const val ACTION_SKIP = "com.quaralio.pomodoro.widget.SKIP"

        val WIDGET_ACTIONS = setOf(ACTION_START, ACTION_PAUSE, ACTION_STOP, ACTION_SKIP)
        // One pass at a time, so a redraw started later (the service's, after a button) is drawn last.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

        /**
         * The state is read before the coroutine starts, so the drawing shows the engine as it was
         * at call time, even if the state changes while the stats load.
         */
        fun render(context: Context) {
            val appCtx = context.applicationContext
            val manager = AppWidgetManager.getInstance(appCtx)
            val ids = manager.getAppWidgetIds(
                ComponentName(appCtx, PetraWidgetProvider::class.java)
            )
            val isDebuggable = (appCtx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // With no widget placed, nothing is done unless the app is debuggable, in which case a
            // debug bitmap is still drawn below.
            if (ids.isEmpty() && !isDebuggable) return

            val state = PomodoroController.engine.state.value

            scope.launch {
                // If the stats query fails, the result is null, which counts as zero distractions
                // for the day.
                val todayStat = runCatching {
                    val repo = FocusSessionRepository(appCtx)
                    val today = DailyStat.dateFormat.format(Date(System.currentTimeMillis()))
                    repo.dao.observeStatsForDay(today).first()
                }.getOrNull()
                val focusMinutes = runCatching {
                    // If the config cannot be read, the focus length falls back to 25 minutes;
                    // this value is used only for the idle clock text.
                    ConfigRepository(appCtx).config.first().focusMinutes
                }.getOrElse { 25 }
                val dayDistractions = todayStat?.distractionCount ?: 0

                // If no active widgets but app is debuggable, render a manual debug bitmap
                if (ids.isEmpty() && isDebuggable) {
                    val density = appCtx.resources.displayMetrics.density
                    // The debug bitmap has a fixed size of 330 by 84 dp, for example 990 by 252 px
                    // at density 3.0.
                    val bitmapW = (330 * density).toInt()
                    val bitmapH = (84 * density).toInt()
                    val bitmap = WidgetRenderer.render(state, bitmapW, bitmapH, dayDistractions)
                    saveDebugBitmap(appCtx, bitmap)
                    return@launch
                }

                for (id in ids) {
                    val density = appCtx.resources.displayMetrics.density
                    val options = manager.getAppWidgetOptions(id)
                    // The options are given in dp, and a value of 0 falls back to 320 by 140. For
                    // example, at density 2.75 this gives 880 by 385 px, which lies inside the
                    // 200–1600 and 90–800 clamps.
                    val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                        .takeIf { it > 0 } ?: 320
                    val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                        .takeIf { it > 0 } ?: 140
                    val bitmapW = (maxW * density).toInt().coerceIn(200, 1600)
                    val bitmapH = (minH * density).toInt().coerceIn(90, 800)

                    val bitmap = WidgetRenderer.render(state, bitmapW, bitmapH, dayDistractions)
                    if (isDebuggable) {
                        saveDebugBitmap(appCtx, bitmap)
                    }

                    val views = RemoteViews(appCtx.packageName, R.layout.widget_petra)
                    views.setImageViewBitmap(R.id.widget_canvas, bitmap)

                    // The chronometer ticks only while the timer runs outside IDLE, and the idle
                    // branch hides it anyway.
                    val chronometerStarted = state.running && state.phase != TimerPhase.IDLE

                    // The idle clock shows the configured focus length, so 25 gives "25:00" and 5
                    // gives "05:00".
                    if (state.phase == TimerPhase.IDLE) {
                        views.setViewVisibility(R.id.widget_minibar, android.view.View.GONE)
                        views.setViewVisibility(R.id.widget_clock_idle, android.view.View.VISIBLE)
                        views.setTextViewText(
                            R.id.widget_clock_idle,
                            "%02d:00".format(focusMinutes),
                        )
                    } else if (state.paused) {
                        views.setViewVisibility(R.id.widget_clock_idle, android.view.View.GONE)
                        views.setViewVisibility(R.id.widget_minibar, android.view.View.VISIBLE)
                        // While paused the chronometer stands still at remainingMillis, the time
                        // left, so the base is set that far in the past.
                        val countUpBase = SystemClock.elapsedRealtime() - state.remainingMillis
                        views.setChronometerCountDown(R.id.widget_minibar, false)
                        views.setChronometer(R.id.widget_minibar, countUpBase, null, chronometerStarted)
                    } else {
                        views.setViewVisibility(R.id.widget_clock_idle, android.view.View.GONE)
                        views.setViewVisibility(R.id.widget_minibar, android.view.View.VISIBLE)
                        // The chronometer counts down towards a base remainingMillis in the
                        // future, so with 90 000 ms left it shows 01:30 and reaches zero when
                        // elapsedRealtime passes the base.
                        val base = SystemClock.elapsedRealtime() + state.remainingMillis
                        views.setChronometerCountDown(R.id.widget_minibar, true)
                        views.setChronometer(R.id.widget_minibar, base, null, chronometerStarted)
                    }

                    // Each button gets its own request code and action, so the four PendingIntents
                    // stay separate, and FLAG_UPDATE_CURRENT refreshes each one on every render.
                    views.setOnClickPendingIntent(R.id.widget_btn_play, buildPendingIntent(101, appCtx, ACTION_START))
                    views.setOnClickPendingIntent(R.id.widget_btn_pause, buildPendingIntent(102, appCtx, ACTION_PAUSE))
                    views.setOnClickPendingIntent(R.id.widget_btn_stop, buildPendingIntent(103, appCtx, ACTION_STOP))
                    views.setOnClickPendingIntent(R.id.widget_btn_skip, buildPendingIntent(104, appCtx, ACTION_SKIP))

                    val openApp = Intent(appCtx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val openPi = PendingIntent.getActivity(appCtx, 100, openApp, PendingIntent.FLAG_IMMUTABLE)
                    // A click on the root view opens MainActivity in a new task, which the flag
                    // requires when starting from outside an activity.
                    views.setOnClickPendingIntent(R.id.widget_root, openPi)

                    manager.updateAppWidget(id, views)
                }
            }
        }

        private fun saveDebugBitmap(ctx: Context, bitmap: android.graphics.Bitmap) {
            runCatching {
                // Without an external files directory no file is written, and any write error is
                // swallowed by runCatching.
                val dir = ctx.getExternalFilesDir(null) ?: return
                // Every call overwrites this same file, so with several widgets only the last
                // bitmap drawn is kept.
                val file = File(dir, "widget_debug.png")
                file.outputStream().use { out ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
                }
            }
        }

        private fun buildPendingIntent(code: Int, ctx: Context, action: String): PendingIntent {
            // The intent names this provider explicitly, so a tap comes back through onReceive,
            // which forwards it and redraws.
            val intent = Intent(ctx, PetraWidgetProvider::class.java).apply { this.action = action }
            return PendingIntent.getBroadcast(ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
