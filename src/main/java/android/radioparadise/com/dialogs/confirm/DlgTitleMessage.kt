/*
 * Shows a dialog with a caller-supplied title and message, read from the "title" and "message"
 * argument keys, with a single OK button placed in the negative slot.
 */
package android.radioparadise.com.dialogs.confirm

import style.DialogStyle

import com.afollestad.materialdialogs.MaterialDialog

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen

import android.radioparadise.com.R

class DlgTitleMessage : DlgFullscreen() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // requireArguments throws if the fragment was created without arguments.
        val title = requireArguments().getString("title")
        val message = requireArguments().getString("message")

        return MaterialDialog(requireContext(), DialogStyle()).apply {

            title(text = title)
            message(text = message)

            negativeButton(R.string.ok) { }
        }
    }

    companion object
}
