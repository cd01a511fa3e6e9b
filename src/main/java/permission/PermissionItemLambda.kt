package permission

import androidx.compose.runtime.Composable
import app.alert.PermissionChecks.PermissionStatus
import theme.AppPalette as AppColors

/**
 * Wraps a permission card as a reusable composable, so callers can pass it where a content lambda
 * is expected.
 */
class PermissionItemLambda(
    val item: PermissionStatus,
    val enabled: Boolean,
    val colors: AppColors,
    val showHint: Boolean,
    val onClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PermissionCard(item, enabled, colors, showHint, onClick)
    }
}
