package permission

import androidx.compose.runtime.Composable
import app.main.ui.RootFrameToggleClick

/**
 * Holds the permission dialog's arguments as composable content; the constructor sets the kind.
 */
class DispatchLambda private constructor(
    val kind: Int,
    val isFirstRun: Boolean,
    val payload: Any,
) : @Composable () -> Unit {
    constructor(
        isFirstRun: Boolean,
        onDismiss: RootFrameToggleClick,
    ) : this(0, isFirstRun, onDismiss)

    // kind selects which composable the payload is handed to
    @Composable
    override fun invoke() {
        when (kind) {
            // Kind 0 comes only from the RootFrameToggleClick constructor, so the cast matches it.
            0 -> PermissionScreen(isFirstRun, payload as RootFrameToggleClick)
        }
    }
}
