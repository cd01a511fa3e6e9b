package permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Wraps a status pill as composable content.
 */
class DurationLambda(
    val isGranted: Boolean,
    val color: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatusPill(color, isGranted)
    }
}
