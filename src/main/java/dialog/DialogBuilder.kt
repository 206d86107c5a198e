package dialog

/** The dialogs' MaterialDialogs behaviour, under the names the dialogs use. */
typealias DialogBuilder = style.DialogStyle

typealias DialogCallback = style.DialogStyle
