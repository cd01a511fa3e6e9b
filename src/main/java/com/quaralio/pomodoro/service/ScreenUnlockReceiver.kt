/*
 * Counts screen-on and unlock broadcasts in shared counters on PomodoroController. An unlock also
 * stops any alert through AlertManager. During a running focus phase it adds a distraction to the
 * engine state and emits a Reset event.
 */
package com.quaralio.pomodoro.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.alert.AlertManager
import app.alert.PomodoroController
import timer.pomodoro.TimerEvent
import timer.pomodoro.TimerPhase

class ScreenUnlockReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> {
                // Screen events other than these two actions fall through the when and are
                // ignored.
                PomodoroController.screenOnCount.value++
            }
            Intent.ACTION_USER_PRESENT -> {
                PomodoroController.unlockCount.value++
                AlertManager.stopAlert(context)
                // Count a distraction when the screen is unlocked during a running focus phase,
                // at most once per 1.5 s.
                val engine = PomodoroController.engine
                val current = engine.stateHolder.value
                if (current.phase == TimerPhase.FOCUS && current.running) {
                    val now = engine.clock()
                    // The 1 500 ms window is measured with the engine's clock, for example: with
                    // lastDistractionAt at 10 000, an unlock at 11 000 is skipped, while one at 11
                    // 500 counts and moves the mark to 11 500.
                    if (now - engine.lastDistractionAt >= 1_500L) {
                        engine.lastDistractionAt = now
                        // The state is replaced with a copy, so observers of stateHolder receive a
                        // new value where only distractionCount has changed.
                        engine.stateHolder.value = current.copy(
                            distractionCount = current.distractionCount + 1
                        )
                        engine.eventFlow.tryEmit(TimerEvent.Reset)
                    }
                }
            }
        }
    }
}
