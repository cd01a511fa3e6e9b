package app.ui.effects

import androidx.activity.result.ActivityResultRegistryOwner

/**
 * Default factory for LocalActivityResultRegistryOwner; it always returns null.
 */
object DefaultNullProvider : Function0<ActivityResultRegistryOwner?> {
    override fun invoke(): ActivityResultRegistryOwner? {
        return null
    }
}
