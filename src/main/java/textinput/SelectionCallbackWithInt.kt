package textinput

import M.G_2
import textinput.r_2

// Handler that ignores the matrix it receives.
internal val MatrixCallback: (G_2) -> Unit = { }

// Handler that ignores the value it receives.
internal val SelectionCallbackWithInt: (r_2) -> Unit = { }
