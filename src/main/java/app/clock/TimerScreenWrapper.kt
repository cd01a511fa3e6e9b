package app.clock

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Restart lambda that holds the modifier and flags captured when it was created.
 */
class TimerScreenWrapper(
    val modifier: Modifier,
    val changed: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Re-runs the screen with the captured modifier
        TimerScreen(modifier)
    }
}
