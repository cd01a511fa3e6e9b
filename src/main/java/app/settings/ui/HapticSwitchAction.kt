/*
 * A click action that plays a context-click haptic and then reports the flipped switch state to
 * callback.
 */
package app.settings.ui

import android.view.HapticFeedbackConstants
import android.view.View

internal class HapticSwitchAction(private val view: View, private val callback: (Boolean) -> Unit, private val enabled: Boolean) : () -> Unit {
    override fun invoke() {
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        // enabled is fixed at construction, so enabled = true always sends false.
        callback(!enabled)
    }
}
