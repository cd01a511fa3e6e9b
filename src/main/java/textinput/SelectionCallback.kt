package textinput

import M.G_2

// Handler that ignores the matrix it receives.
internal val SelectionCallback: (G_2) -> Unit = { }

// Handler that ignores the list it receives.
internal val ListCallback: (List<*>) -> Unit = { }
