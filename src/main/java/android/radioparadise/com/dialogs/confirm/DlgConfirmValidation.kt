/*
 * Shows a fixed success dialog after email validation, with one OK button that dismisses the
 * dialog through the fragment's dialog reference.
 */
package android.radioparadise.com.dialogs.confirm

import style.DialogStyle

import com.afollestad.materialdialogs.MaterialDialog

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen

import android.radioparadise.com.R

class DlgConfirmValidation : DlgFullscreen() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialDialog(requireContext(), DialogStyle()).apply {
            title(text = "Success")
            message(text = "Your email has been validated")
            // The ?. call does nothing if the fragment's dialog is null at that moment.
            positiveButton(R.string.ok) { this@DlgConfirmValidation.dialog?.dismiss() }
        }
    }

    companion object {
        fun create() = DlgConfirmValidation()
    }
}
