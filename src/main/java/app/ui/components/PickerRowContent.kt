/*
 * Supplies the item content for a lazy list as a function object that receives the list scope. The
 * styling of each item depends on selectedState, which is read inside the item. As a result,
 * changing the selection restyles the items without rebuilding the item list.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// Renders one centered number per item. Items fade with their distance from the
// selected one (1.0, 0.4, then 0.16); the selected item is larger, bold and,
// if enabled, gets a glow shadow.
internal class PickerRowContent(private val items: List<Int>, private val itemWidth: Dp, private val selectedState: State<Int>, private val highlightColor: Color, private val hasShadow: Boolean, private val shadowSpec: ShadowSpec) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The key of each item is its value, so items must hold no duplicate numbers, because a
        // lazy list rejects repeated keys.
        scope.items(items.size, key = { idx -> items[idx] }) { i ->
            val value = items[i]
            // selectedState holds a position in items, not a value. For example, if the selection
            // is 5 and i is 7, the distance is 2 and the alpha is 0.16.
            val distance = abs(i - selectedState.value)
            val alpha = when (distance) {
                0 -> 1.0f
                1 -> 0.4f
                else -> 0.16f
            }
            Box(Modifier.width(itemWidth).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Text(
                    text = value.toString(),
                    style = TextStyle(
                        color = highlightColor.copy(alpha = alpha),
                        fontSize = if (distance == 0) 23.sp else 15.sp,
                        fontWeight = if (distance == 0) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = FontFamily.Default,
                        shadow = if (hasShadow && distance == 0) 
                        {
                            // A zero offset centers the blur under the text, which gives a glow
                            // rather than a drop shadow.
                            Shadow(
                                color = shadowSpec.shadowColor,
                                offset = Offset.Zero,
                                blurRadius = 8.0f
                            )
                         } else null
                    )
                )
            }
        }
    }
}
