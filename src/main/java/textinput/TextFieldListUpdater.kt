package textinput

// Handler that ignores the list it receives.
internal val TextFieldListUpdater: (List<*>) -> Unit = { }
