/*
 * A composable function object that stores a dialog's texts, count, totals, palette, compact flag
 * and two callbacks, and on invoke passes them in that order to DialogContent.
 */
package ui.stats

import androidx.compose.runtime.Composable
import style.ScreenStyle

private class DialogContentLambda(
    private val titleText: String,
    private val messageText: String,
    private val count: Int,
    private val totals: StatsOptions,
    private val palette: ScreenStyle,
    private val compact: Boolean,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun  invoke() {
        DialogContent(titleText, messageText, count, totals, palette, compact, onConfirm, onDismiss)
    }
}
