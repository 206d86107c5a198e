package behavior

/** The dialogs' MaterialDialogs behaviour, under the names the dialogs use. */
typealias DialogOptions = style.DialogStyle

typealias DialogInitCallback = style.DialogStyle
