package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Restarts the picker with the same arguments on recomposition.
@Composable
fun PickerComposable(index: Int, valueRange: IntRange, onValueChange: (Int) -> Unit, shadowSpec: ShadowSpec, modifier: Modifier = Modifier, showShadow: Boolean) {
    // The modifier is accepted but not passed on, so it has no effect on layout.
    HorizontalNumberPicker(index, valueRange, onValueChange, shadowSpec, showShadow)
}
