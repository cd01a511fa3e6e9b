/*
 * Draws a three-tab bottom navigation bar: a faint divider line above a row of equally wide items,
 * each an icon over a small monospace label. RetroBottomBar owns the tab list and picks the
 * selected item by comparing index with each tab's fixed number, while NavItem only draws one item
 * and reports its click. Selection is not stored here: the caller passes index and gets the tapped
 * tab's number through onSelect, so the highlight moves only when the caller passes a new index
 * back.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.BottomBarColors

@Composable
fun NavItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    colors: BottomBarColors,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // One color tints both the icon and the text, so the two always switch together.
    val contentColor = if (selected) colors.selectedContent else colors.unselectedContent

    // Modifier order matters: clip comes before clickable and background so the ripple and the
    // gradient stay inside the rounded corners, and padding comes last so it sits inside both the
    // click area and the highlight.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .then(
                if (selected) Modifier.background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(colors.selectedStart, colors.selectedEnd)
                    )
                ) else Modifier
            )
            .padding(vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the content description, so accessibility services read the same
        // text that is shown.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = contentColor
        )
        Text(
            text = label,
            color = contentColor,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * index is not range-checked, so a value outside 0..2 leaves no item highlighted.
 */
@Composable
fun RetroBottomBar(
    index: Int,
    onSelect: (Int) -> Unit,
    colors: BottomBarColors,
    modifier: Modifier = Modifier
) {
    // The first value of each triple is what onSelect receives and what index is compared with;
    // selection uses this number, not the item's position in the list.
    val items = listOf(
        Triple(0, "计时", Icons.Filled.Timer),
        Triple(1, "统计", Icons.Filled.BarChart),
        Triple(2, "设置", Icons.Filled.Settings)
    )

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // Thin divider line above the items
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(color = colors.border.copy(alpha = 0.35f), shape = RectangleShape)
        ) {
        }
        // navigationBarsPadding adds the system navigation bar inset before the 6dp padding, so
        // the items sit above that bar while the divider stays at the top edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Modifier.weight(1f) gives each item an equal share of the width left after the 8dp
            // gaps.
            items.forEach { (i, label, icon) ->
                NavItem(
                    label = label,
                    icon = icon,
                    selected = index == i,
                    colors = colors,
                    modifier = Modifier.weight(1f),
                    onClick = { onSelect(i) }
                )
            }
        }
    }
}
