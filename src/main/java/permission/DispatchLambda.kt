package permission

import androidx.compose.runtime.Composable
import app.main.ui.RootFrameToggleClick

/**
 * Holds the permission dialog's arguments as composable content; the constructor sets the kind.
 */
class DispatchLambda private constructor(
    val kind: Int,
    val enabled: Boolean,
    val payload: Any,
) : @Composable () -> Unit {
    constructor(
        enabled: Boolean,
        state: RootFrameToggleClick,
    ) : this(0, enabled, state)

    // kind selects which composable the payload is handed to
    @Composable
    override fun invoke() {
        when (kind) {
            // Kind 0 comes only from the RootFrameToggleClick constructor, so the cast matches it.
            0 -> PermissionScreen(enabled, payload as RootFrameToggleClick)
        }
    }
}
