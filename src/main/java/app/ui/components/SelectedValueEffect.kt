package app.ui.components

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

// Ticks once each time a new item reaches the centre, then remembers it as the previous one.
suspend fun SelectedValueEffect(previousIndex: MutableIntState, view: View, selectedIndex: State<Int>) {
    if (selectedIndex.value != previousIndex.intValue) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        previousIndex.intValue = selectedIndex.value
    }
}
