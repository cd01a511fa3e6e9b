package app.ui.effects

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

object CompositionLocals {
    /**
     * Reading this without a provider yields null instead of throwing.
     */
    val LocalStateHolder: ProvidableCompositionLocal<e.i_2?> = compositionLocalOf(defaultFactory = DefaultNullProvider)
}
