package app.settings.ui

import data.SettingItem
import android.view.HapticFeedbackConstants
import android.view.View

internal class HapticDismissAction(private val selected: Boolean, private val view: View, private val onModeSelected: (SettingItem) -> Unit, private val option: SettingItem) : () -> Unit {
    override fun invoke() {
        // Feedback and the selection fire only for an option that is not already selected.
        if (!selected) {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            onModeSelected(option)
        }
    }
}
