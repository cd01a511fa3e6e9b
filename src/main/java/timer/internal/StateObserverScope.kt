package timer.internal

import androidx.compose.runtime.mutableStateOf

/**
 *  Holds the current value for a single [ObservedState] key.
 */
internal class StateObserverScope(val key: ObservedState): E0.h_2() {
    val currentValue = mutableStateOf<Any?>(null)
    /**
     * Matches by identity, so only this exact key instance is answered.
     */
    override fun a(key: StateKey<*>) = key === this.key
    override fun b(key: ObservedState): Any? {
        // Only its own key may be asked for; any other key throws IllegalStateException.
        check(key === this.key)
        return currentValue.value ?: return null
    }
}
