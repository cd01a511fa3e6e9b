/*
 * An action that steps the shared year and month states back one month.
 */
package ui.stats

import androidx.compose.runtime.MutableState

class ResetMonthAction(
    private val year: MutableState<Int>,
    private val month: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        shiftMonth(year, month, -1)
    }
}
