package app.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

// Once a scroll settles, reports the value the list now shows if it differs
// from `index`, so the caller's value stays in sync with the list.
suspend fun SelectedIndexObserver(scrollState: LazyListState, valueRange: IntRange, index: State<Int>, onValueChange: (Int) -> Unit, selectedIndex: State<Int>) {
    snapshotFlow { scrollState.isScrollInProgress }
        .drop(1)
        .collect { inProgress ->
            if (!inProgress) {
                // List position plus range start gives the value, clamped so a position past the
                // list end still maps inside the range.
                val current = (selectedIndex.value + valueRange.first)
                    .coerceIn(valueRange.first, valueRange.last)
                // Reporting only on change avoids a callback loop when the caller feeds the same
                // value back.
                if (current != index.value) onValueChange(current)
            }
        }
}
