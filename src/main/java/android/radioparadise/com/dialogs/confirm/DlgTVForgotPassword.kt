/*
 * Shows a fixed dialog that points the user to a website for password recovery, with an OK button
 * that closes it by dismissing the fragment itself.
 */
package android.radioparadise.com.dialogs.confirm

import style.DialogStyle

import com.afollestad.materialdialogs.MaterialDialog

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen

import android.radioparadise.com.R

class DlgTVForgotPassword : DlgFullscreen() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialDialog(requireContext(), DialogStyle()).apply {
            title(text = "Forgot Password")
            message(text = "To recover your account, visit the website:\n\n tuneharbor.example/forgot-password")
            // Unlike the other confirm dialogs here, this calls the fragment's own dismiss rather
            // than going through its dialog reference.
            positiveButton(R.string.ok) { this@DlgTVForgotPassword.dismiss() }
        }
    }

    companion object {
        fun create() = DlgTVForgotPassword()
    }
}
