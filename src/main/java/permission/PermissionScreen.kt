package permission

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.alert.PermissionChecks
import app.alert.PermissionChecks.PermissionStatus
import app.alert.PermissionChecks.PermissionType
import app.settings.ui.MonoText
import theme.AppPalette
import theme.LocalAppColors

// The required ones are those RootFrame checks before it hides the dialog.
val corePermissions = listOf(
    PermissionType.NOTIFICATION,
    PermissionType.USAGE_ACCESS,
    PermissionType.EXACT_ALARM,
    PermissionType.LIVE_UPDATES,
)

val optionalPermissions = listOf(
    PermissionType.FULL_SCREEN_INTENT,
    PermissionType.DND_ACCESS,
    PermissionType.BATTERY_OPTIMIZATION,
)

// The colour of a granted status, the same green as the start button.
internal val GrantedColor = Color(4282290005L)

/**
 * The permission dialog over the frame. Statuses are read once per refresh; the close button calls
 * onDismiss.
 */
@Composable
fun PermissionScreen(firstRun: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    val counter = remember { mutableStateOf(0) }
    val permissions = remember(counter.value) {
        PermissionChecks.getStatuses(context).associateBy { it.type }
    }
    // A status that does not apply on this Android version counts as granted, as in RootFrame.
    val grantedCount = corePermissions.count { permissions[it]?.granted != false }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            // Taps on the dimmed backdrop stop here instead of reaching the frame below.
            .clickable(remember { MutableInteractionSource() }, null, onClick = EmptyLambda)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        PermissionScreenContent(
            colors,
            firstRun,
            grantedCount,
            permissions,
            context,
            grantedCount == corePermissions.size,
            onDismiss,
            counter,
        ).invoke(this)
    }
}

@Composable
fun PermissionHeader(isFirstRun: Boolean, enabledCount: Int, totalCount: Int, colors: AppPalette, narrow: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MonoText(
                if (isFirstRun) "\u6b22\u8fce\u4f7f\u7528\u756a\u8304\u949f" else "\u6743\u9650\u4e2d\u5fc3",
                colors.heading,
                if (narrow) 17.sp else 19.sp,
                fontWeight = FontWeight.Bold,
            )
            MonoText(
                "$enabledCount/$totalCount",
                if (enabledCount == totalCount) GrantedColor else colors.accent,
                if (narrow) 17.sp else 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The line under the title tells whether the required permissions are all on, or how many are still off.
        MonoText(
            if (enabledCount == totalCount) "\u5fc5\u9700\u6743\u9650\u5df2\u5f00\u542f"
            else "\u8fd8\u6709${totalCount - enabledCount}\u9879\u5fc5\u9700\u6743\u9650\u672a\u5f00\u542f",
            colors.soft,
            if (narrow) 11.sp else 12.sp,
        )
        // The first run explains why the dialog is there.
        if (isFirstRun) {
            MonoText(
                "\u5148\u628a\u4e0b\u9762\u7684\u6743\u9650\u5f00\u597d,\u5230\u70b9\u63d0\u9192\u548c\u5206\u5fc3\u7edf\u8ba1\u624d\u80fd\u6b63\u5e38\u5de5\u4f5c\u3002",
                colors.ink,
                if (narrow) 12.sp else 13.sp,
            )
        }
    }
}

@Composable
fun SectionLabel(title: String, colors: AppPalette, narrow: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(if (narrow) 12.dp else 14.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.accent)
        )
        Spacer(Modifier.width(7.dp))
        MonoText(title, colors.heading, if (narrow) 12.sp else 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One permission: its name, what it is for and its status, with a button that requests it while
 * it is off. A requested card is outlined in the accent colour.
 */
@Composable
fun PermissionCard(item: PermissionStatus, requested: Boolean, colors: AppPalette, narrow: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(if (narrow) 14.dp else 16.dp)
    val (title, purpose) = when (item.type) {
        PermissionType.NOTIFICATION -> "\u901a\u77e5" to "\u5230\u70b9\u54cd\u94c3\u63d0\u9192,\u9501\u5c4f\u663e\u793a\u5012\u8ba1\u65f6"
        PermissionType.USAGE_ACCESS -> "\u4f7f\u7528\u60c5\u51b5\u8bbf\u95ee" to "\u7edf\u8ba1\u4e13\u6ce8\u65f6\u89e3\u9501\u624b\u673a\u7684\u6b21\u6570(\u5206\u5fc3)"
        PermissionType.EXACT_ALARM -> "\u7cbe\u786e\u95f9\u949f" to "\u756a\u8304\u5230\u70b9\u51c6\u65f6\u7ed3\u675f,\u4e0d\u88ab\u7cfb\u7edf\u63a8\u8fdf"
        PermissionType.LIVE_UPDATES -> "\u5b9e\u51b5\u901a\u77e5" to "\u9501\u5c4f\u548c\u72b6\u6001\u680f\u663e\u793a\u5b9e\u51b5\u5012\u8ba1\u65f6"
        PermissionType.FULL_SCREEN_INTENT -> "\u5168\u5c4f\u63d0\u9192" to "\u9501\u5c4f\u65f6\u5230\u70b9\u5f39\u51fa\u5168\u5c4f\u63d0\u9192"
        PermissionType.DND_ACCESS -> "\u52ff\u6270\u6743\u9650" to "\u4e13\u6ce8\u65f6\u81ea\u52a8\u5f00\u542f\u52ff\u6270"
        PermissionType.BATTERY_OPTIMIZATION -> "\u5ffd\u7565\u7535\u6c60\u4f18\u5316" to "\u9632\u6b62\u540e\u53f0\u8ba1\u65f6\u88ab\u7cfb\u7edf\u6740\u6389"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = 0.55f))
            .border(
                if (requested) 1.5.dp else 1.dp,
                if (requested) colors.accent.copy(alpha = 0.8f) else colors.paperEdge.copy(alpha = 0.4f),
                shape,
            )
            .padding(horizontal = if (narrow) 12.dp else 14.dp, vertical = if (narrow) 10.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                MonoText(title, colors.ink, if (narrow) 13.sp else 14.sp, fontWeight = FontWeight.Bold)
                // A permission this Android version does not have shows no status.
                item.granted?.let { granted ->
                    StatusPill(if (granted) GrantedColor else colors.accent, granted)
                }
            }
            MonoText(
                if (item.granted == null) "\u5f53\u524d\u7cfb\u7edf\u65e0\u9700\u6b64\u6743\u9650" else purpose,
                colors.soft,
                if (narrow) 10.sp else 11.sp,
            )
        }
        if (item.granted == false) {
            RetroTextButton(label = "\u53bb\u5f00\u542f", colors = colors, narrow = narrow, layoutModifier = Modifier, onClick = onClick)
        }
    }
}

@Composable
fun StatusPill(color: Color, isGranted: Boolean) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.6f), RoundedCornerShape(999.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
        MonoText(if (isGranted) "\u5df2\u5f00\u542f" else "\u672a\u5f00\u542f", color, 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** A pill button filled with color; layoutModifier carries the caller's layout modifier. */
@Composable
fun RetroTextButton(
    label: String,
    colors: AppPalette,
    narrow: Boolean,
    layoutModifier: Modifier,
    color: Color = colors.accent,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(999.dp)
    Box(
        modifier = layoutModifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(color.copy(alpha = 0.82f), color)))
            .border(1.dp, colors.ink.copy(alpha = 0.35f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (narrow) 12.dp else 14.dp, vertical = if (narrow) 8.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        MonoText(label, colors.accentText, if (narrow) 11.sp else 12.sp, fontWeight = FontWeight.Bold)
    }
}
