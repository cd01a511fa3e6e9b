package app.drawing

import androidx.compose.ui.node.h_2

/**
 * When run, owner.a().e1() must be non-null, or a NullPointerException is thrown.
 */
class PositionUpdateAction(val owner: h_2, val position: Long) : () -> Unit {
    override fun invoke() {
        owner.a().e1()!!.update(position)
    }
}
