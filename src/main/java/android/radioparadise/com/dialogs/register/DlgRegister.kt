/*
 * A full-screen registration dialog that collects an email, a password and a confirmation, checks
 * them locally and then asks RegisterViewModel to register. The view model's state stream drives
 * the UI through renderState. Loading disables the register button, Failure shows field or generic
 * errors and re-enables it, and Done opens the confirm-register dialog and closes this one. Two
 * other buttons hand off to LoginLauncher, one to confirm a registration and one to open login.
 * All view fields are bound in onCreateDialog, so the handlers and renderState depend on that
 * running first.
 */
package android.radioparadise.com.dialogs.register

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.dialogs.confirm.DlgConfirmRegister
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.radioparadise.com.ui.act.LoginHolder
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import mehdi.sakout.fancybuttons.FancyButton
import app.register.RegisterState
import app.register.RegisterViewModel
import style.DialogStyle
import app.util2.LoginLauncher

class DlgRegister : DlgFullscreen() {

    /**
     * These stay null until onCreateDialog binds them from the custom layout; several are later
     * dereferenced with !!, so touching them earlier throws.
     */
    private var emailInput: EditText? = null
    private var passwordInput: EditText? = null
    private var confirmPasswordInput: EditText? = null
    private var confirmButton: AppCompatButton? = null
    private var loginButton: AppCompatButton? = null
    private var registerButton: FancyButton? = null

    /**
     * Created on first access and scoped to this fragment's ViewModelStore, so repeated reads
     * return the same instance.
     */
    private val viewModel: RegisterViewModel
            by lazy {
                ViewModelProvider(this)[RegisterViewModel::class.java]
            }

    /**
     * Every branch except Done re-enables the register button, so the user can retry after a
     * failure.
     */
    fun renderState(state: RegisterState) {
        when (state.asink) {
            is Asink.Done -> {
                // Hand off to the confirm-register dialog, then close
                val activity = activity as AppCompatActivity
                val fm = activity.supportFragmentManager
                DlgConfirmRegister.create(state.email).show(fm, "promptConfirmRegister")
                // The confirm dialog is shown before this one is dismissed, so the user moves
                // straight from one dialog to the next.
                dialog!!.dismiss()
            }
            is Asink.Idle -> registerButton!!.isEnabled = true
            is Asink.Loading -> {
                // Disabling blocks a second submit while the request runs, and clearing the email
                // error removes a stale server message.
                registerButton!!.isEnabled = false
                emailInput!!.error = null
            }
            is Asink.Failure -> {
                // Field-level validation errors take priority over generic errors
                if (state.formError != null) {
                    // Only the "email" and "password" field names reach an input; any other name
                    // shows no message, though the button is still re-enabled.
                    when (state.formError.field_) {
                        "email" -> emailInput?.error = state.formError.message
                        "password" -> passwordInput?.error = state.formError.message
                    }
                    registerButton!!.isEnabled = true
                } else {
                    // With no field-level error, the generic error text is shown on the email
                    // input.
                    emailInput!!.error = state.asink.error.message
                    registerButton!!.isEnabled = true
                }
            }
        }
    }

    /**
     * Runs before each register attempt, so errors from an earlier attempt do not linger.
     */
    fun clearErrors() {
        emailInput?.error = null
        passwordInput?.error = null
        confirmPasswordInput?.error = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialDialog(
            requireContext(),
            DialogStyle(),
        ).customView(
            viewRes = R.layout.dlg_register,
            scrollable = true,
        )

        val view = dialog.getCustomView()

        confirmButton = view.findViewById(R.id.btn_confirm)
        registerButton = view.findViewById(R.id.btn_register)
        loginButton = view.findViewById(R.id.btn_login)
        emailInput = view.findViewById(R.id.input_email)
        passwordInput = view.findViewById(R.id.input_password)
        confirmPasswordInput = view.findViewById(R.id.input_confirm_password)

        registerButton!!.setOnClickListener {
            onRegisterClicked()
        }
        confirmButton!!.setOnClickListener {
            onConfirmClicked(dialog)
        }
        loginButton!!.setOnClickListener {
            onLoginClicked()
        }

        // render function - called for every state update
        viewModel.state().observe(this) {
            renderState(it)
        }

        return dialog
    }

    private fun onConfirmClicked(dialog: MaterialDialog) {
        // The host activity must be both a LoginHolder and an AppCompatActivity, or one of these
        // casts throws.
        val holder = activity as LoginHolder
        val activity = activity as AppCompatActivity

        LoginLauncher.confirmRegister(holder, activity)

        dialog.dismiss()
    }

    private fun onRegisterClicked() {
        clearErrors()

        val email = emailInput!!.text.toString()
        val password = passwordInput!!.text.toString()
        val passwordConfirm = confirmPasswordInput!!.text.toString()

        // The mismatch check runs first. For example, "abc" against "abd" puts the error on the
        // confirm field and returns before any request.
        if (password != passwordConfirm) {
            confirmPasswordInput?.error = "Passwords need to match"
            return
        }

        // If either the email or the password is empty, nothing is sent and no error is shown.
        if (email.isNotEmpty() && password.isNotEmpty()) {
            viewModel.register(email, password)
            // The button is disabled at once rather than waiting for the Loading state.
            registerButton!!.isEnabled = false
        }
    }

    private fun onLoginClicked() {
        val activity = activity as AppCompatActivity
        LoginLauncher.openLogin(activity)
        dismiss()
    }

    companion object {
        fun create() = DlgRegister()
    }
}
