/*
 * Draws a horizontally scrolling, snapping row of integers inside a rounded box and reports the
 * centred item through a callback. The list scroll state feeds a derived selected index, and four
 * launched effects keyed on different inputs connect that index, the incoming `index` parameter
 * and the callback. Palette flags choose the colours, and `enabled` controls both the dimming and
 * whether the user can scroll.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import theme.PickerPalette

@Composable
fun HorizontalNumberPicker(
    index: Int, items: IntRange,
    selectItem: (Int) -> Unit,
    palette: PickerPalette,
    enabled: Boolean,
) {
    val view = LocalView.current
    // The range is turned into a list only when `items` changes, so a new range gives a new list
    // and the same range keeps the existing one.
    val pickerItems = remember(items) { items.toList() }

    val state = rememberLazyListState()
    // There are no remember keys, but `derivedStateOf` recalculates whenever the scroll state it
    // reads changes, and it notifies readers only when the resulting Int differs.
    val selectedIndex: State<Int> = remember { derivedStateOf { ClosestItemFinder(state, resultKind = 0)() as Int } }

    LaunchedEffect(Unit) { ScrollToSelectedEffect(state, index, items, pickerItems) }
    // Remembers the index seen before the latest change of the centred item
    val previousIndex = remember { mutableIntStateOf(selectedIndex.readIntValue()) }
    // Reading the value here re-keys the effect, so it is cancelled and restarted each time the
    // centred item changes.
    LaunchedEffect(selectedIndex.readIntValue()) { SelectedValueEffect(previousIndex, view, selectedIndex) }
    // This lets the effect below, which is started only once, always read the latest `index`
    // without being restarted.
    val currentIndex = rememberUpdatedState(index)
    // `state` is remembered and never replaced, so this effect runs for the whole lifetime of the
    // picker.
    LaunchedEffect(state) { SelectedIndexObserver(state, items, currentIndex, selectItem, selectedIndex) }
    // This restarts whenever the caller passes a different `index`.
    LaunchedEffect(index) { ScrollOnValueChangeEffect(index, items, pickerItems, state, selectedIndex) }

    val isHighlighted = palette.highlighted
    val backgroundColor = if (isHighlighted) palette.highlightedBackground else palette.background
    val textColor = if (isHighlighted) palette.highlightedText else palette.text

    val width = 160f
    val itemWidth = 40f
    // For example, (160 - 40) / 2 = 60, so 60 dp of padding on each side lets the first and last
    // items reach the centre of the box.
    val sidePadding = (width - itemWidth) / 2
    val cornerRadius = 10.dp
    val roundedCornerShape = RoundedCornerShape(cornerRadius)
    val snapFlingBehavior = rememberSnapFlingBehavior(lazyListState = state)

    Box(
        modifier = Modifier
            .width(width.dp)
            .height(46.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(roundedCornerShape)
            .background(backgroundColor)
            .border(1.dp,
                palette.border.copy(alpha = if (isHighlighted) 0.5f else 0.4f),
                roundedCornerShape), contentAlignment = Alignment.Center
    ) {
        LazyRow(
            state = state, verticalAlignment = Alignment.CenterVertically,
            flingBehavior = snapFlingBehavior, contentPadding = PaddingValues(horizontal = sidePadding.dp, vertical = 0.dp),
            userScrollEnabled = enabled
        ) {
            PickerRowContent(
                pickerItems, itemWidth.dp, selectedIndex, textColor, isHighlighted, palette
            ).invoke(this)
        }
    }
}

/**
 * Calling this during composition reads `value`, which subscribes the caller to changes.
 */
fun State<Int>.readIntValue(): Int {
    return this.value
}
