package knob

import androidx.compose.runtime.Composable
import app.ui.components.HorizontalNumberPicker
import theme.ThemeColors

// The knob of every duration row: the horizontal number picker, scrolled to pick a value in range.
@Composable
fun RotaryKnob(value: Int, range: IntRange, onValueChange: (Int) -> Unit, colors: ThemeColors, enabled: Boolean) {
    HorizontalNumberPicker(value, range, onValueChange, colors, enabled)
}
