/*
 * Routes a value of unknown type into a PomodoroConfig save, with kind deciding both how the value
 * is cast and which field changes. Kinds 0 and 1 cast directly to Boolean and Int, and any other
 * kind treats the value as an activity result from the ringtone picker. Every branch copies the
 * current state.value and hands it to saveConfig with scope and viewModel.
 */
package app.settings.ui

import data.AppStateHolder
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import timer.pomodoro.PomodoroConfig

internal class RingtonePicker(private val kind: Int, private val state: State<PomodoroConfig>, private val scope: CoroutineScope, private val viewModel: AppStateHolder) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> saveConfig(scope, viewModel, state.value.copy(soundEnabled = value as Boolean))
            1 -> saveConfig(scope, viewModel, state.value.copy(shortBreakMinutes = value as Int))
            else -> {
                val result = value as ActivityResult
                // Any result other than RESULT_OK, such as a cancelled picker, saves nothing at
                // all.
                if (result.resultCode == Activity.RESULT_OK) {
                    val data: Intent? = result.data
                    val pickedUri: Uri?
                    if (data == null) {
                        pickedUri = null
                    } else {
                        // The typed getParcelableExtra overload exists from Android 13 on; earlier
                        // versions need the untyped form, which newer versions deprecate.
                        pickedUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI", Uri::class.java)
                        } else {
                            data.getParcelableExtra<Uri>("android.intent.extra.ringtone.PICKED_URI")
                        }
                    }
                    // A missing intent or picked URI is the silent choice: the alert sound goes off
                    // instead of an empty URI, which would mean the default sound.
                    val uriString = pickedUri?.toString()
                    saveConfig(scope, viewModel, uriString?.let { state.value.copy(soundUri = it) } ?: state.value.copy(soundEnabled = false))
                }
            }
        }
    }
}
