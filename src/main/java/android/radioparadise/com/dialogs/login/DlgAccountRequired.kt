/*
 * Tells the user that an account is needed for an action and offers login or registration. create
 * stores the action name in the arguments, and onCreateDialog reads it to pick the message. Each
 * button starts its flow and then dismisses this dialog. FocusCallback moves focus to the login
 * button when the dialog appears.
 */
package android.radioparadise.com.dialogs.login

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.radioparadise.com.dialogs.register.DlgRegister
import android.radioparadise.com.ui.act.LoginHolder
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import style.DialogStyle
import mehdi.sakout.fancybuttons.FancyButton
import android.radioparadise.com.R
import app.util2.LoginLauncher

class DlgAccountRequired : DlgFullscreen() {

    private fun onLoginClick(dialog: MaterialDialog, v: View) {
        // The host activity has to be both a LoginHolder and an AppCompatActivity, or these casts
        // throw.
        LoginLauncher.launch(activity as LoginHolder, activity as AppCompatActivity)
        dialog.dismiss()
    }

    private fun onRegisterClick(dialog: MaterialDialog, v: View) {
        val manager = (activity as AppCompatActivity).supportFragmentManager
        val dlg = DlgRegister.create()
        // The registration dialog is shown on the activity's fragment manager before this dialog
        // is dismissed.
        dlg.show(manager, "promptRegister")
        dialog.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val action = requireArguments().getString("action")
        // FocusCallback is passed in place of a plain DialogStyle, adding the focus step on show
        // to that style.
        val materialDialog = MaterialDialog(requireContext(), FocusCallback())
        val dialog = materialDialog.customView(viewRes = R.layout.dialog_account_required, scrollable = true)
        val view = dialog.getCustomView()
        val loginCTA = view.findViewById<FancyButton>(R.id.btn_login)
        val registerCTA = view.findViewById<AppCompatButton>(R.id.btn_register)
        val msgView = view.findViewById<TextView>(R.id.txt_message)
        // A missing action or any action other than these four leaves the layout's default
        // message.
        when (action) {
            "favorites" -> msgView.text = "You need to be logged in and validated to manage your favorites."
            "vote" -> msgView.text = "You need to be logged in and validated to vote."
            "rate" -> msgView.text = "You need to be logged in to rate songs."
            "comment" -> msgView.text = "You need to be logged in and validated to post song comments."
        }
        loginCTA.setOnClickListener { v -> onLoginClick(materialDialog, v) }
        registerCTA.setOnClickListener { v -> onRegisterClick(materialDialog, v) }
        return dialog
    }


    /**
     * When the dialog shows, focus lands on the login button, so focus-based navigation starts
     * there.
     */
    internal class FocusCallback : DialogStyle() {
        override fun onShow(dialog: MaterialDialog) {
            val button = dialog.findViewById<View>(R.id.btn_login) as FancyButton
            button.requestFocus()
        }
    }

    companion object {
        /**
         * The action is the string checked in onCreateDialog: "favorites", "vote", "rate" or
         * "comment".
         */
        fun create(action: String): DlgAccountRequired {
            val dlg = DlgAccountRequired()
            val bundle = Bundle()
            bundle.putString("action", action)
            dlg.arguments = bundle
            return dlg
        }
    }
}
