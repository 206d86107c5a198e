/*
 * Login dialog that collects a username and password, sends them to the view model and renders the
 * states that come back. onCreateDialog looks up the views, wires the three buttons and subscribes
 * to the state stream. renderState then does one of two things: it fills the fields from a stored
 * credential, or it maps the request state to the login button's enabled flag, an error on the
 * password field, or dismissal on success. Register hands off to the registration dialog, and skip
 * leaves through LoginLauncher without logging in.
 */
package android.radioparadise.com.dialogs.login

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.radioparadise.com.dialogs.register.DlgRegister
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import style.DialogStyle
import app.login.LoginState
import app.login.LoginViewModel
import mehdi.sakout.fancybuttons.FancyButton
import android.radioparadise.com.R
import app.util2.LoginLauncher

class DlgLogin : DlgFullscreen() {
    /**
     * Fragment-scoped and created lazily, first touched when states are observed in
     * onCreateDialog.
     */
    private val viewModel: LoginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }
    private lateinit var loginButton: FancyButton
    private lateinit var registerButton: AppCompatButton
    private lateinit var skipButton: AppCompatButton
    private lateinit var usernameField: EditText
    private lateinit var passwordField: EditText

    private fun handleState(state: LoginState) {
        renderState(state)
    }

    private fun onRegisterClick(dialog: MaterialDialog, v: View) {
        val manager = (activity as AppCompatActivity).supportFragmentManager
        val dlg = DlgRegister.create()
        dlg.show(manager, "promptRegister")
        dialog.dismiss()
    }

    private fun onLoginClick(v: View) {
        val username = usernameField.text.toString()
        val password = passwordField.text.toString()
        // Both fields must be non-empty, otherwise the click does nothing and shows no error.
        // Disabling the button at once blocks a second submit before a Loading state arrives.
        if (username.length > 0 && password.length > 0) {
            viewModel.login(username, password)
            loginButton.isEnabled = false
        }
    }

    private fun onSkipClick(v: View) {
        // The fragment is dismissed through dismiss(), while register dismisses the MaterialDialog
        // passed to it.
        LoginLauncher.skip(activity as AppCompatActivity)
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val materialDialog = MaterialDialog(requireContext(), DialogStyle())
        val dialog = materialDialog.customView(viewRes = R.layout.dialog_login, scrollable = true)
        val view = dialog.getCustomView()
        loginButton = view.findViewById<FancyButton>(R.id.btn_login)
        registerButton = view.findViewById<AppCompatButton>(R.id.btn_register)
        skipButton = view.findViewById<AppCompatButton>(R.id.btn_skip)
        usernameField = view.findViewById<EditText>(R.id.edit_username)
        passwordField = view.findViewById<EditText>(R.id.edit_password)
        loginButton.setOnClickListener { v -> onLoginClick(v) }
        registerButton.setOnClickListener { v -> onRegisterClick(materialDialog, v) }
        skipButton.setOnClickListener { v -> onSkipClick(v) }
        // Observing comes last because every state handler writes to the views assigned above.
        viewModel.states().observe(this, Observer { this.handleState(it) })
        return dialog
    }

    fun renderState(state: LoginState) {
        // A stored credential takes precedence over the request state. It fills both fields, and
        // clearCredentialState is then called so the next emission falls through to the request
        // state instead of refilling the fields.
        if (state.googlePasswordLock != null) {
            usernameField.setText(state.googlePasswordLock!!.id)
            passwordField.setText(state.googlePasswordLock!!.password)
            viewModel.clearCredentialState()
        } else {
            val asink = state.asink
            // Done closes the dialog. Idle re-enables the button. Loading disables it and clears
            // any earlier error. Failure puts the error's message on the password field and
            // re-enables the button for another try.
            if (asink is Asink.Done<*>) {
                dialog!!.dismiss()
            } else if (asink is Asink.Idle<*>) {
                loginButton.isEnabled = true
            } else if (asink is Asink.Loading<*>) {
                loginButton.isEnabled = false
                passwordField.error = null
            } else if (asink is Asink.Failure<*>) {
                passwordField.error = asink.error.message
                loginButton.isEnabled = true
            }
        }
    }

    companion object {
        fun create(): DlgLogin {
            return DlgLogin()
        }
    }
}
