package app.clock

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.atan2

/**
 * Maps a drag around the dial's centre to a minute value in minuteRange; a drag that stays on the
 * same value changes nothing and gives no haptic tick.
 */
internal suspend fun PointerInputScope.retroClockDialGestureLambda(
    pressed: MutableState<Boolean>,
    turnFraction: MutableFloatState,
    minuteRange: IntRange,
    selectedValue: MutableIntState,
    onValueChange: (Int) -> Unit,
    view: View
) {
    // The pressed state is cleared on both end and cancel, so the dial never stays pressed after
    // an interrupted drag.
    detectDragGestures(
        onDragStart = { pressed.value = true },
        onDragEnd = { pressed.value = false },
        onDragCancel = { pressed.value = false },
        onDrag = { change, _ ->
            change.consume()
            val dx = change.position.x - size.width / 2f
            val dy = change.position.y - size.height / 2f
            // 0° at the top of the dial, growing clockwise
            val degrees = (((Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))
                .toFloat() + 90f) + 360f) % 360f)
            turnFraction.floatValue = degrees / 360f
            // 6° per minute; the top of the dial stands for 60
            val minutes = Math.round(degrees / 6f).let {
                // Math.round gives 0 near the top and 60 just left of it, so both map to 60; e.g.
                // 357° rounds to 60 and 2° rounds to 0.
                if (it <= 0) 60 else it
            }
            val value = minutes.coerceIn(minuteRange.first, minuteRange.last)
            if (value != selectedValue.intValue) {
                // Stored before the callback, so the same value on the next drag event is skipped.
                selectedValue.intValue = value
                onValueChange(value)
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
        }
    )
}
