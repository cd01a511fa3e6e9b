/*
 * Captures the header's arguments, including both counts, so the permission header can be invoked
 * later as composable content.
 */
package permission

import androidx.compose.runtime.Composable
import theme.AppPalette as AppColors

class SectionLambda(
    val isFirstRun: Boolean,
    val enabledCount: Int,
    val totalCount: Int,
    val colors: AppColors,
    val narrow: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PermissionHeader(isFirstRun, enabledCount, totalCount, colors, narrow)
    }
}
