package ui.stats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// Mode 0 routes a picked value to the start or end state; other modes apply alpha, scale and origin to the target layer.
class AnimatedStyleApplier(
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
                (target as GraphicsLayerScope).apply {
                    // A missing alpha state means fully opaque.
                    alpha = if (alphaState != null) (alphaState.value as Number).toFloat() else 1f
                    // One scale state drives both axes, so scaling is always uniform.
                    scaleX = if (scaleState != null) (scaleState.value as Number).toFloat() else 1f
                    scaleY = if (scaleState != null) (scaleState.value as Number).toFloat() else 1f
                    // Without an offset state the origin falls back to the centre.
                    transformOrigin = if (offsetState != null) offsetState.value as TransformOrigin else TransformOrigin.Center
                }
            }
        }
    }
}
