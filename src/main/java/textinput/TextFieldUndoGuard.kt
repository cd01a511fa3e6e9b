package textinput

import textinput.D_2
import textinput.E_2
import textinput.y_2

/**
 * Forwards updates to [delegate] only while this instance is the one currently held by [holder].
 */
class TextFieldUndoGuard(val holder: E_2, val delegate: y_2) {

    fun replaceIfCurrent(old: D_2, new: D_2) {
        // Identity check: once holder.b points to another instance, this guard drops updates.
        if (holder.b.get() === this) delegate.f(old, new)
    }
}
