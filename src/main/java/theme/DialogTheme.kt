package theme

/** The dialogs' MaterialDialogs behaviour, under the name the register dialog uses. */
typealias DialogTheme = style.DialogStyle
