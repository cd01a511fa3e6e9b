/*
 * Kind 0 steps the year and month states forward one month, and any other kind offers value to a
 * channel through non-suspending trySend.
 */
package ui.stats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.SendChannel

class StatsAction(
    private val kind: Int,
    private val target: Any?,
    private val value: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> shiftMonth(target as MutableState<Int>, value as MutableState<Int>, 1)
            else -> (target as SendChannel<Any?>).trySend(value)
        }
    }
}
