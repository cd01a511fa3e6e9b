package app.settings.ui

import data.SettingItem
import android.view.HapticFeedbackConstants
import android.view.View

internal class HapticDismissAction(private val enabled: Boolean, private val view: View, private val action: (SettingItem) -> Unit, private val item: SettingItem) : () -> Unit {
    override fun invoke() {
        // Feedback and the action fire only while disabled; when enabled, a click does nothing.
        if (!enabled) {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            action(item)
        }
    }
}
