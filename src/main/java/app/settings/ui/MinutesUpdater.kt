/*
 * Saves an integer from the UI as the config's soundVolume by copying the current config and
 * passing it to saveConfig.
 */
package app.settings.ui

import data.AppStateHolder
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import timer.pomodoro.PomodoroConfig

internal class MinutesUpdater(private val state: State<PomodoroConfig>, private val scope: CoroutineScope, private val viewModel: AppStateHolder) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // state.value is read at call time, so each save builds on the latest config rather than
        // one captured at construction.
        saveConfig(scope, viewModel, state.value.copy(soundVolume = value))
    }
}
