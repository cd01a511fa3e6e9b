package app.ui.components

import androidx.compose.foundation.lazy.LazyListState

// Moves the list to the item that shows `index`, clamped to the list bounds.
suspend fun ScrollToSelectedEffect(scrollState: LazyListState, index: Int, valueRange: IntRange, keys: List<Int>) {
    // Offsets index by the range start; with range 10..20 and index 13, target is item 3.
    val target = (index - valueRange.first).coerceIn(0, keys.lastIndex)
    scrollState.scrollToItem(target)
}
