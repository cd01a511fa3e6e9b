package app.ui.components

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.abs

// Kind 0: index of the visible item whose center is nearest the viewport center
// (the first visible index when nothing is laid out yet).
// Otherwise: the holder's current int value as a Float.
class ClosestItemFinder(private val source: Any, private val resultKind: Int) : () -> Any {
    override fun invoke(): Any {
        // The result type depends on the kind: an Int index for kind 0, a Float otherwise, so
        // callers must cast accordingly.
        return when (resultKind) {
            0 -> {
                val scrollState = source as LazyListState
                val layoutInfo = scrollState.layoutInfo
                // Before the first layout there are no item sizes, so the first visible index is
                // the fallback.
                if (layoutInfo.visibleItemsInfo.isEmpty()) {
                    scrollState.firstVisibleItemIndex
                } else {
                    // For a viewport from 0 to 300 the center is 150; an item at offset 120 with
                    // size 60 is 0 away.
                    val viewportCenter = (layoutInfo.viewportEndOffset + layoutInfo.viewportStartOffset) / 2f
                    layoutInfo.visibleItemsInfo
                        .minByOrNull { item ->
                            abs(item.size / 2f + item.offset - viewportCenter)
                        }?.index ?: scrollState.firstVisibleItemIndex
                }
            }
            else -> {
                // Any kind other than 0 needs an IntStateHolder, or the cast throws.
                val holder = source as IntStateHolder
                holder.intState.intValue.toFloat()
            }
        }
    }
}
