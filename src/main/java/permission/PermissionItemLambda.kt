/*
 * Captures a permission card's arguments so the card can be handed around as composable content
 * and drawn later by invoking it.
 */
package permission

import androidx.compose.runtime.Composable
import app.alert.PermissionChecks.PermissionStatus
import theme.AppPalette as AppColors

class PermissionItemLambda(
    val item: PermissionStatus,
    val requested: Boolean,
    val colors: AppColors,
    val narrow: Boolean,
    val onClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PermissionCard(item, requested, colors, narrow, onClick)
    }
}
