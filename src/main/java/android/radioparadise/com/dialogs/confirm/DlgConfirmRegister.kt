/*
 * Tells a newly registered user that a validation link was mailed to the address passed in. create
 * stores the email in the fragment arguments under "email", and onCreateDialog reads it back from
 * there when the dialog is built. Callers should therefore go through create rather than the bare
 * constructor.
 */
package android.radioparadise.com.dialogs.confirm

import style.DialogStyle

import com.afollestad.materialdialogs.MaterialDialog

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen

import android.radioparadise.com.R

class DlgConfirmRegister : DlgFullscreen() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // requireArguments throws if no arguments were set. A missing "email" key yields null,
        // which the message template prints as "null".
        val email = requireArguments().getString("email")

        return MaterialDialog(requireContext(), DialogStyle()).apply {
            title(text = "Welcome To Tune Harbor")
            message(text = "We've sent an authorization link for your account to you at ( $email ). " +
                    "It should be in your mailbox now. You'll need to click the link in the email " +
                    "to validate your account. \n\n\n" +
                    "If you don't get the email, please contact support@tuneharbor.example. " +
                    "Please include your registration email address.")
            positiveButton(R.string.ok) { this@DlgConfirmRegister.dialog?.dismiss() }
        }
    }

    companion object {
        fun create(email: String): DlgConfirmRegister {
            val dlg = DlgConfirmRegister()
            dlg.arguments = Bundle().apply {
                putString("email", email)
            }
            return dlg
        }
    }
}
