package app.settings.ui

import android.view.View

internal class HapticToggleAction(private val view: View, private val callback: (Boolean) -> Unit, private val enabled: Boolean) : () -> Unit {
    override fun invoke() {
        // 6 = HapticFeedbackConstants.CONTEXT_CLICK
        view.performHapticFeedback(6)
        // Passes the inverted flag, so the callback gets the requested new state.
        callback(!enabled)
    }
}
