package dialog

import com.afollestad.materialdialogs.MaterialDialog

/** The dialogs' MaterialDialogs behaviour, under the names the dialogs use. */
typealias DialogBuilder = style.DialogStyle

typealias DialogCallback = style.DialogStyle

/** A MaterialDialog built with [style.DialogStyle]. */
typealias InvokeState = MaterialDialog
