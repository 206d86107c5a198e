/*
 * Shows a logout confirmation dialog whose positive button clears the stored account through
 * AccountManager, while the cancel button runs nothing.
 */
package android.radioparadise.com.dialogs.confirm

import style.DialogStyle

import com.afollestad.materialdialogs.MaterialDialog

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen

import android.radioparadise.com.R

class DlgConfirmLogout : DlgFullscreen() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialDialog(requireContext(), DialogStyle()).apply {

            title(text = "Logout")
            message(text = "Are you sure?")

            // The account reset happens only in this callback, so cancelling or dismissing the
            // dialog leaves the account untouched.
            positiveButton(R.string.ok) {
                AccountManager.resetAccount()
            }
            negativeButton(R.string.cancel) { }

        }
    }

    companion object {
        /**
         * The dialog takes no arguments, so it needs no Bundle setup before it is shown.
         */
        fun create() = DlgConfirmLogout()
    }
}
