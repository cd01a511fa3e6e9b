/*
 * Captures a label, hint, palette, checked flag, modifier and click callback, and passes them in
 * the same order to TitledRow when invoked.
 */
package ui.stats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import style.ScreenStyle

private class TitledRowLambda(
    private val label: String,
    private val hint: String,
    private val palette: ScreenStyle,
    private val checked: Boolean,
    private val modifierExtra: Modifier,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun  invoke() {
        TitledRow(label, hint, palette, checked, modifierExtra, onClick)
    }
}
