package textinput

import androidx.compose.ui.text.input.ImeAction

// Handler that ignores the value it receives.
internal val TextFieldValueReader: (ImeAction) -> Unit = { }
