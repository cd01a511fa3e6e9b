/*
 * Saves an untyped UI value into the config, with kind choosing both the field and the cast.
 */
package app.settings.ui

import data.AppStateHolder
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import timer.pomodoro.PomodoroConfig

internal class ValueUpdater(private val kind: Int, private val state: State<PomodoroConfig>, private val scope: CoroutineScope, private val viewModel: AppStateHolder) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // kind 0 casts to Int for vibrationStrength, and any other kind casts to Boolean for
        // longBreakEnabled, so a value of the wrong type throws ClassCastException.
        when (kind) {
            0 -> saveConfig(scope, viewModel, state.value.copy(vibrationStrength = value as Int))
            else -> saveConfig(scope, viewModel, state.value.copy(longBreakEnabled = value as Boolean))
        }
    }
}
