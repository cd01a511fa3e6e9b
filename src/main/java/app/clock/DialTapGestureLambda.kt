/*
 * Calls onTap once when a drag starts, then consumes every later move so nothing else reacts.
 */
package app.clock

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.dialTapGestureLambda(onTap: () -> Unit) {
    detectDragGestures(
        onDragStart = {
            onTap()
        },
        onDrag = { change, _ ->
            change.consume()
        }
    )
}
