package app.ui.effects

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

class DisposableEffectLambda(
    val valueHolder: ValueHolder<Any?>,
    val registry: e.e_2,
    val key: String,
    val callbacks: f.c_2,
    val latestBlock: State<(Any?) -> Unit>
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val currentBlock = latestBlock
        val callback = N.l_2(currentBlock, 2)

        val reg = registry

        // Registers the key before the callback is stored so results can be routed to it.
        reg.c(key)

        reg.e_4.put(key, e.e_2.a_2(callbacks, callback))

        // Deliver a result that arrived before this key was registered.
        if (reg.f.containsKey(key)) {
            val pending = reg.f.get(key)
            reg.f.remove(key)
            callback.a(pending)
        }

        // A result stored in saved state is delivered once and removed so it is not replayed.
        val savedState = reg.g
        val resultBundle = A0.a_2.a(key, savedState) as e.a_2?

        resultBundle?.let {
            savedState.remove(key)
            val resultCode = it.c
            val data = it.d
            callback.a(e.a_2(data, resultCode))
        }

        val effectWrapper = e.h_2(reg, key, callbacks)

        valueHolder.value = effectWrapper

        // The holder receives the wrapper so the effect result can release it on dispose.
        return HolderEffectResult(valueHolder, 0)
    }
}
