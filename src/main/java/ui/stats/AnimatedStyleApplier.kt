package ui.stats

import M.C_2
import M.V_2
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Mode 0 routes a picked value to the start or end state; other modes apply alpha, scale and origin to the target layer.
private class AnimatedStyleApplier(
    private val alphaState: State<*>?,
    private val scaleState: State<*>?,
    private val offsetState: State<*>?,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(target: Any?) {
        when (mode) {
            0 -> {
                val picked = target as String
                val pickerTarget = alphaState as MutableState<String?>
                // When the picker was opened for "start" the value goes to the start state; any
                // other mode sends it to the end state.
                if (pickerTarget.value == "start") {
                    (scaleState as MutableState<String>).value = picked
                } else {
                    (offsetState as MutableState<String>).value = picked
                }
                // Clearing the picker target closes the picker after one pick.
                pickerTarget.value = null
            }
            else -> {
                (target as C_2).apply {
                    // A missing alpha state means fully opaque.
                    setAlpha(if (alphaState != null) (alphaState.value as Number).toFloat() else 1f)
                    // One scale state drives both axes, so scaling is always uniform.
                    setScaleX(if (scaleState != null) (scaleState.value as Number).toFloat() else 1f)
                    setScaleY(if (scaleState != null) (scaleState.value as Number).toFloat() else 1f)
                    // Without an offset state the origin falls back to V_2.b.
                    v(if (offsetState != null) (offsetState.value as V_2).a else V_2.b)
                }
            }
        }
    }
}
