package app.main.ui

import androidx.compose.runtime.Composable

/** Singleton Compose lambdas — referentially stable across recompositions. */
internal object MainComposableSingletons {
    /**
     * Held in an object so the same lambda instance is passed on every recomposition.
     */
    val rootFrameLambda: @Composable () -> Unit = {
        RootFrame()
    }
}
