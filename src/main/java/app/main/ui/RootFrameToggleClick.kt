package app.main.ui

// The permission dialog's close action: RootFrame's dismiss lambda, handed on unchanged.
typealias RootFrameToggleClick = () -> Unit
