/*
 * Lays out the permission screen inside a width-aware box as a header, a labelled list of required
 * permissions, a labelled list of optional ones, and two buttons. The available width picks a
 * narrow or wide style that sets corners, padding and spacing, and that flag is passed to every
 * child. Each card's click requests that item's permission type through PermissionChecks. The
 * refresh button is built from the shared counter state, and the other button calls onDismiss.
 */
package permission

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import app.alert.PermissionChecks.PermissionStatus
import app.alert.PermissionChecks.PermissionType
import app.main.ui.RootFrameToggleClick
import app.main.ui.StateSetterLambda
import theme.AppPalette as AppColors

class PermissionScreenContent(
    val colors: AppColors,
    val isFirstRun: Boolean,
    val enabledCount: Int,
    val permissions: Map<PermissionType, PermissionStatus>,
    val context: Context,
    val allGranted: Boolean,
    val onDismiss: RootFrameToggleClick,
    val counter: MutableState<Int>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        // Anything under 380 dp counts as narrow: a 360 dp box gets 24 dp corners and 16 dp
        // padding, while a 400 dp box gets 32 dp and 22 dp.
        val narrow = maxWidth < 380.dp
        val corner = if (narrow) 24.dp else 32.dp
        val pad = if (narrow) 16.dp else 22.dp
        // Width is capped at 560 dp, so a 700 dp box yields a 560 dp panel and a 400 dp box uses
        // all 400 dp; clipping comes before the background so the gradient follows the rounded
        // corners.
        Column(
            Modifier
            .width(if (maxWidth < 560.dp) maxWidth else 560.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .clip(RoundedCornerShape(corner))
            .background(Brush.verticalGradient(listOf(colors.backgroundTop, colors.backgroundBottom)))
            .border(
                2.dp,
                Brush.verticalGradient(listOf(colors.borderTop, colors.borderMiddle, colors.borderBottom)),
                RoundedCornerShape(corner),
            )
            .padding(pad),
            verticalArrangement = Arrangement.spacedBy(if (narrow) 12.dp else 14.dp),
        ) {
            run {
                // The total comes from corePermissions rather than from the map, so the header
                // measures enabledCount against the required list only.
                PermissionHeader(
                    isFirstRun = isFirstRun,
                    enabledCount = enabledCount,
                    totalCount = corePermissions.size,
                    colors = colors,
                    narrow = narrow,
                )
            }
            run {
                SectionLabel(
                    title = "\u2460 \u5fc5\u9700(\u4e0d\u5f00\u65e0\u6cd5\u5230\u70b9\u63d0\u9192/\u7edf\u8ba1\u5206\u5fc3)",
                    colors = colors,
                    narrow = narrow,
                )
            }
            // Required types with no entry in the map produce no card, and a card is marked
            // requested only when its granted value equals false.
            corePermissions.mapNotNull {
                permissions[it]
            }.forEach { item ->
                PermissionCard(
                    item = item,
                    requested = item.granted == false,
                    colors = colors,
                    narrow = narrow,
                    onClick = RequestPermissionAction(context, item),
                )
            }
            run {
                SectionLabel(
                    title = "\u2461 \u53ef\u9009(\u5efa\u8bae\u5f00,\u4f53\u9a8c\u66f4\u5b8c\u6574)",
                    colors = colors,
                    narrow = narrow,
                )
            }
            // Optional cards are never marked requested, whatever their granted state.
            optionalPermissions.mapNotNull {
                permissions[it]
            }.forEach { item ->
                PermissionCard(
                    item = item,
                    requested = false,
                    colors = colors,
                    narrow = narrow,
                    onClick = RequestPermissionRetryAction(context, item),
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // remember keeps one setter instance across recompositions; it is built from the
                // shared counter state and the value 1.
                RetroTextButton(
                    label = "\u5237\u65b0\u72b6\u6001",
                    colors = colors,
                    narrow = narrow,
                    layoutModifier = Modifier.weight(1f),
                    onClick = remember { StateSetterLambda(counter, 1) },
                )
                // allGranted is checked before isFirstRun, so a first-run user with everything
                // granted gets the allGranted label.
                RetroTextButton(
                    label = when {
                        allGranted -> "\u2713 \u5f00\u59cb\u4f7f\u7528"
                        isFirstRun -> "\u7a0d\u540e\u518d\u8bf4"
                        else -> "\u5b8c\u6210"
                    },
                    colors = colors,
                    narrow = narrow,
                    layoutModifier = Modifier.weight(1f),
                    color = when {
                        // A fixed color overrides the theme accent only while all required permissions are granted.
                        allGranted -> GrantedColor
                        else -> colors.accent
                    },
                    onClick = onDismiss,
                )
            }
        }
    }
}
