/*
 * Tells the user that their email must be validated, and lets them resend the validation. create
 * stores the action name in the arguments; onCreateDialog uses it for the message, wires resend to
 * the view model and observes its states. While the request runs, renderState toggles the resend
 * button and the error text. When the request completes, it opens a follow-up chosen by the
 * state's action and then dismisses itself.
 */
package android.radioparadise.com.dialogs.login

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.dialogs.confirm.DlgConfirmRegister
import android.radioparadise.com.dialogs.confirm.DlgConfirmValidation
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.radioparadise.com.ui.act.LoginHolder
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import style.DialogStyle
import app.login.ValidationState
import login.ValidationViewModel
import mehdi.sakout.fancybuttons.FancyButton
import android.radioparadise.com.R
import app.util2.LoginLauncher

class DlgValidationRequired : DlgFullscreen() {
    private val viewModel: ValidationViewModel by lazy { ViewModelProviders.of(this).get(ValidationViewModel::class.java) }
    private lateinit var resendButton: FancyButton
    private lateinit var errorView: TextView

    private fun handleState(state: ValidationState) {
        renderState(state)
    }

    /**
     * The outcome of resend comes back only through the observed states, handled in renderState.
     */
    private fun onResendClick(v: View) {
        viewModel.resend()
    }

    fun renderState(state: ValidationState) {
        val asink = state.asink
        if (asink is Asink.Done<*>) {
            val manager = (activity as AppCompatActivity).supportFragmentManager
            // state.action comes from the view model, not from the "action" argument. "login"
            // launches the login flow, "validation" and "complete" both show DlgConfirmValidation,
            // and any other value shows DlgConfirmRegister with the current account's username.
            // All three follow-ups use the same fragment tag.
            if ("login" == state.action)
                LoginLauncher.launch(activity as LoginHolder, activity as AppCompatActivity)
            else if ("validation" == state.action)
                DlgConfirmValidation.create().show(manager, "promptConfirmRegister")
            else if ("complete" == state.action) {
                DlgConfirmValidation.create().show(manager, "promptConfirmRegister")
            }
            else
            DlgConfirmRegister.create(AccountManager.currentAccount().username).show(manager, "promptConfirmRegister")
            // The dismiss runs in every Done case, after the follow-up has been started.
            dialog!!.dismiss()
        } else if (asink is Asink.Idle<*>) {
            resendButton.isEnabled = true
        } else if (asink is Asink.Loading<*>) {
            resendButton.isEnabled = false
            // INVISIBLE keeps the error view's space in the layout, so the dialog does not change
            // size when Failure shows it again.
            errorView.visibility = View.INVISIBLE
        } else if (asink is Asink.Failure<*>) {
            // Failure only reveals the layout's error view; no message from the error is put into
            // it.
            errorView.visibility = View.VISIBLE
            resendButton.isEnabled = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val action = requireArguments().getString("action")
        val materialDialog = MaterialDialog(requireContext(), DialogStyle())
        val dialog = materialDialog.customView(viewRes = R.layout.dialog_validation_required, scrollable = true)
        val view = dialog.getCustomView()
        resendButton = view.findViewById<FancyButton>(R.id.btn_resend)
        errorView = view.findViewById<TextView>(R.id.txt_error)
        val msgView = view.findViewById<TextView>(R.id.txt_message)
        // Only three actions have messages here. "rate", which DlgAccountRequired accepts, and any
        // other value leave the layout's default text.
        when (action) {
            "favorites" -> msgView.text = "Your email needs to be validated to manage your favorites."
            "comment" -> msgView.text = "Your email needs to be validated to comment on songs."
            "vote" -> msgView.text = "Your email needs to be validated to vote on songs."
        }
        resendButton.setOnClickListener { v -> onResendClick(v) }
        viewModel.states().observe(this, Observer { this.handleState(it) })
        return dialog
    }

    companion object {
        /**
         * The action chooses the message shown in onCreateDialog and is unrelated to the state's
         * action used in renderState.
         */
        fun create(action: String): DlgValidationRequired {
            val dlg = DlgValidationRequired()
            val bundle = Bundle()
            bundle.putString("action", action)
            dlg.arguments = bundle
            return dlg
        }
    }
}
