package permission

import androidx.compose.runtime.Composable

/**
 * Wraps a status pill as composable content; the color is kept as a Long.
 */
class DurationLambda(
    val enabled: Boolean,
    val color: Long,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatusPill(color, enabled)
    }
}
