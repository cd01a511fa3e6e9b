/*
 * Implements one callable composable body that works in two modes, chosen by which constructor is
 * used. In the first mode it wraps content in MaterialTheme with a stored ColorScheme. In the
 * second it runs content with a stored BoxWithConstraintsScope as the receiver. invoke checks kind
 * to decide which cast to apply to scope.
 */
package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.ColorScheme

/**
 * Content lambda of the app theme (kind 0) or of a BoxWithConstraints scope (any other kind).
 */
class ComposeContentLambda : (Composer, Int) -> Any? {

	/**
	 * kind is set only by the constructors: 0 for the ColorScheme one and 1 for the
	 * BoxWithConstraintsScope one.
	 */
	@JvmField val kind: Int
	/**
	 * scope is typed Any? so that it can hold either type, and the cast in each branch depends on
	 * kind matching the constructor that was used.
	 */
	@JvmField val scope: Any?
	@JvmField val content: ComposableLambda

	constructor(scope: ColorScheme, content: ComposableLambda) {
		kind = 0
		this.scope = scope
		this.content = content
	}

	constructor(content: ComposableLambda, scope: BoxWithConstraintsScope) {
		kind = 1
		this.content = content
		this.scope = scope
	}

	override fun invoke(composer: Composer, changed: Int): Any? {
		when (kind) {
			0 -> {
				// If the changed mask test passes and the composer reports skipping, the output
				// from the last composition is kept.
				if ((changed and 0xb) == 2 && composer.skipping) {
					composer.skipToGroupEnd()
				} else {
					if (isTraceInProgress()) {
						traceEventStart(
							1822184977, changed, -1,
							"com.example.pomodoro.ui.theme.TomatoTheme.<anonymous> (Theme.kt:33)"
						)
					}
					(@Composable { MaterialTheme(scope as ColorScheme, content = content as @Composable () -> Unit) } as (Composer, Int) -> Unit)(composer, 0)
					if (isTraceInProgress()) {
						traceEventEnd()
					}
				}
			}
			else -> {
				if ((changed and 0xb) == 2 && composer.skipping) {
					composer.skipToGroupEnd()
				} else {
					if (isTraceInProgress()) {
						traceEventStart(
							-1945019079, changed, -1,
							"androidx.compose.foundation.layout.BoxWithConstraints.<anonymous>.<anonymous>.<anonymous> (BoxWithConstraints.kt:68)"
						)
					}
					val boxScope = scope as BoxWithConstraintsScope
					// content receives the box scope as its receiver, so it can read the
					// constraints.
					content.invoke(boxScope, composer, 0)
					if (isTraceInProgress()) {
						traceEventEnd()
					}
				}
			}
		}
		// Both branches return Unit so the function satisfies its Any? return type.
		return Unit
	}
}
