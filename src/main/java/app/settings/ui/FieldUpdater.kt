/*
 * Turns an integer chosen in the settings UI into a saved PomodoroConfig change, with kind
 * deciding which field is replaced.
 */
package app.settings.ui

import data.AppStateHolder
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import timer.pomodoro.PomodoroConfig

internal class FieldUpdater(private val kind: Int, private val state: State<PomodoroConfig>, private val scope: CoroutineScope, private val viewModel: AppStateHolder) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // kind 0 writes alertDurationSeconds, and any other kind, such as 1, writes focusMinutes;
        // each call copies state.value as it is at that moment.
        when (kind) {
            0 -> saveConfig(scope, viewModel, state.value.copy(alertDurationSeconds = value))
            else -> saveConfig(scope, viewModel, state.value.copy(focusMinutes = value))
        }
    }
}
