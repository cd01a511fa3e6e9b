package permission

import A.i0_2
import androidx.compose.runtime.Composable
import app.main.ui.RootFrameToggleClick
import y.F_2

/**
 * One class stands in for two composables; the secondary constructor used decides the kind.
 */
class DispatchLambda private constructor(
    val kind: Int,
    val enabled: Boolean,
    val payload: Any,
) : @Composable () -> Unit {
    constructor(
        state: i0_2,
        enabled: Boolean,
    ) : this(1, enabled, state)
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
            else -> F_2.d(payload as i0_2, enabled)
        }
    }
}
