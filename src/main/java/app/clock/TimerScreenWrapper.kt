package app.clock

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Restart lambda that holds the modifier and flags captured when it was created.
 */
class TimerScreenWrapper(
    val modifier: androidx.compose.ui.d_2,
    val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * p2 is ignored, and the captured changed value is used instead.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Re-runs the screen with the caller's flags, forcing it to recompose
        TimerScreen(modifier, p1, updateChangedFlags(changed or 1))
    }
}
