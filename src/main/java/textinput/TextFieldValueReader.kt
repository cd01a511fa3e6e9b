package textinput

import textinput.r_2

// Handler that ignores the value it receives.
internal val TextFieldValueReader: (r_2) -> Unit = { }
