/*
 * Defines a composition local for the activity result registry owner; when none is provided, its
 * default is null.
 */
package app.ui.effects

import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

object CompositionLocals {
    val LocalActivityResultRegistryOwner: ProvidableCompositionLocal<ActivityResultRegistryOwner?> = compositionLocalOf(defaultFactory = DefaultNullProvider)
}
