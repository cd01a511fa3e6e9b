package textinput

import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.text.input.ImeAction

// Handler that ignores the matrix it receives.
internal val MatrixCallback: (Matrix) -> Unit = { }

// Handler that ignores the value it receives.
internal val SelectionCallbackWithInt: (ImeAction) -> Unit = { }
