package app.main.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler that adds delta to the counter; readers keyed on the counter re-run on each click.
 */
class StateSetterLambda(
    val counter: MutableState<Int>,
    val delta: Int,
) : () -> Unit {
    override fun invoke() {
        counter.value = counter.value + delta
    }
}
