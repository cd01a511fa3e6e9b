package app.ui.components

import androidx.compose.runtime.MutableIntState

// Holds a picker's int value as snapshot state, so readers such as ClosestItemFinder see each change.
class IntStateHolder(val intState: MutableIntState)
