package app.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

// Moves the list to `index` only when it is not already selected and the user
// is not scrolling, so programmatic and manual scrolling don't fight.
suspend fun ScrollOnValueChangeEffect(index: Int, valueRange: IntRange, keys: List<Int>, scrollState: LazyListState, selectedState: State<Int>) {
    // Same mapping as the animated scroll: range 5..9 with index 7 targets item 2.
    val target = (index - valueRange.first).coerceIn(0, keys.lastIndex)
    // Skipping during a user drag keeps the jump from snapping the list away from the finger.
    if (selectedState.value != target && !scrollState.isScrollInProgress) {
        scrollState.scrollToItem(target)
    }
}
