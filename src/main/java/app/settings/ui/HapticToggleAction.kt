/*
 * A click handler that vibrates with a context-click haptic, then passes callback the inverse of
 * the captured enabled flag.
 */
package app.settings.ui

import android.view.HapticFeedbackConstants
import android.view.View

internal class HapticToggleAction(private val view: View, private val callback: (Boolean) -> Unit, private val enabled: Boolean) : () -> Unit {
    override fun invoke() {
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        // The value sent is fixed when the object is built, so an old instance keeps sending it.
        callback(!enabled)
    }
}
