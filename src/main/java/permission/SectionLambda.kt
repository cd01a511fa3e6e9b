package permission

import androidx.compose.runtime.Composable
import theme.AppPalette as AppColors

/**
 * Holds header arguments so the header can be passed as composable content.
 */
class SectionLambda(
    val enabled: Boolean,
    val spacing: Int,
    val count: Int,
    val colors: AppColors,
    val showHint: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PermissionHeader(enabled, spacing, count, colors, showHint)
    }
}
