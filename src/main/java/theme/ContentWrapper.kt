// updateChangedFlags is internal to the Compose runtime.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags

/**
 * Holds the arguments for TomatoTheme so that the theme can be composed again later from these
 * saved values.
 */
class ContentWrapper(
	@JvmField val darkTheme: Boolean,
	@JvmField val content: ComposableLambda,
	@JvmField val changed: Int,
) : (Composer, Int) -> Any? {

	/**
	 * The incoming flags are ignored. Instead, the saved changed value with its lowest bit set is
	 * passed through updateChangedFlags.
	 */
	override operator fun invoke(composer: Composer, flags: Int): Any? {
		(@Composable { TomatoTheme(darkTheme, content as @Composable () -> Unit) } as (Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
		return Unit
	}
}
