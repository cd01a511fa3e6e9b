package textinput

import androidx.compose.ui.graphics.Matrix

// Handler that ignores the matrix it receives.
internal val SelectionCallback: (Matrix) -> Unit = { }

// Handler that ignores the list it receives.
internal val ListCallback: (List<*>) -> Unit = { }
