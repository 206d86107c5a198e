/*
 * Drives the account dialogs in the main activity against ApiServer.shared, whose users, request
 * log and mail counts the tests read back. Each test starts from startSettled and creates a fresh
 * account with newAccount. It finds dialogs by their fragment tag with shown, works their views,
 * and then checks the dialog and AccountManager's current account. waitFor returns whether its
 * condition came true, so steps that finish asynchronously are asserted through it.
 */
package account

import android.radioparadise.com.R
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.dialogs.confirm.DlgConfirmLogout
import android.radioparadise.com.dialogs.confirm.DlgConfirmRegister
import android.radioparadise.com.dialogs.confirm.DlgConfirmValidation
import android.radioparadise.com.dialogs.login.DlgValidationRequired
import android.radioparadise.com.dialogs.register.DlgRegister
import android.view.View
import android.widget.EditText
import app.util2.LoginLauncher
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import server.ApiServer
import testing.AccountFixtures.PASSWORD
import testing.AccountFixtures.logIn
import testing.AccountFixtures.mainActivity
import testing.AccountFixtures.newAccount
import testing.AccountFixtures.newEmail
import testing.AccountFixtures.press
import testing.AccountFixtures.shown
import testing.AccountFixtures.startSettled
import testing.AccountFixtures.view
import testing.AppTestRunner
import testing.waitFor

/** Login, logout, register and validation through their dialogs in the main activity. */
@RunWith(AppTestRunner::class)
class AccountTest {
    /**
     * A getter, so each access reads ApiServer.shared again.
     */
    private val server get() = ApiServer.shared

    /**
     * Runs before every test, so each one starts from the settled app.
     */
    @Before fun start() { startSettled() }

    /** Without Play services the credential save does nothing and the login still ends; the favourites are the user's. */
    @Test fun loginWithRightPasswordSetsTheAccount() {
        // An unvalidated account can still log in; it is expected at level 2, while the validated
        // account in ApiClientTest gets 3.
        val email = newAccount(validated = false)
        val act = mainActivity()
        LoginLauncher.launch(act, act)
        // The login dialog is found through its tag promptLogin.
        val dlg = shown(act, "promptLogin")
        dlg.view<EditText>(R.id.edit_username).setText(email)
        dlg.view<EditText>(R.id.edit_password).setText(PASSWORD)
        dlg.view<View>(R.id.btn_login).performClick()
        // The dialog closing marks the end of the login.
        assertTrue(waitFor { dlg.dialog?.isShowing != true })
        assertEquals(server.user(email)!!.id, AccountManager.currentAccount().user_id)
        assertEquals(2, AccountManager.currentAccount().level)
        // A favourites-count request for this user id shows that the app loaded this user's data;
        // the trailing & requires more parameters after the id.
        assertTrue(waitFor { server.requests.any { it.startsWith("GET /api/list_chan_favscount?user_id=" + server.user(email)!!.id + "&") } })
    }

    @Test fun loginRefusesAnEmptyFieldAndShowsTheWrongPassword() {
        val email = newAccount()
        val before = AccountManager.currentAccount().user_id
        val act = mainActivity()
        LoginLauncher.launch(act, act)
        val dlg = shown(act, "promptLogin")
        val button = dlg.view<View>(R.id.btn_login)
        val password = dlg.view<EditText>(R.id.edit_password)
        dlg.view<EditText>(R.id.edit_username).setText(email)
        // The password is still empty, so this click must send nothing, and the button stays
        // enabled.
        button.performClick()
        assertTrue(button.isEnabled)

        password.setText("wrong-$PASSWORD")
        button.performClick()
        // Waits for the server's refusal to appear as the password field's error.
        assertTrue(waitFor { password.error != null })
        assertEquals("Invalid login", password.error.toString())
        assertTrue(dlg.dialog!!.isShowing)
        // Exactly one request carried the username, with @ encoded as %40: the empty-password
        // click sent none and the wrong password sent one.
        assertEquals(1, server.requests.count { it.contains("username=" + email.replace("@", "%40")) })
        // A failed login leaves the previous account in place.
        assertEquals(before, AccountManager.currentAccount().user_id)
    }

    @Test fun logoutResetsToAnonymous() {
        logIn(newAccount())
        val act = mainActivity()
        DlgConfirmLogout.create().show(act.supportFragmentManager, "promptLogout")
        // Pressing the positive button confirms the logout.
        shown(act, "promptLogout").press(WhichButton.POSITIVE)
        // The anonymous account has an empty user_id and level 0.
        assertEquals("", AccountManager.currentAccount().user_id)
        assertEquals(0, AccountManager.currentAccount().level)
    }

    @Test fun registerShowsTheServersFormErrorThenConfirms() {
        // This email is already registered, so registering it again is refused by the server.
        val taken = newAccount(validated = false)
        val act = mainActivity()
        DlgRegister.create().show(act.supportFragmentManager, "promptRegister")
        val dlg = shown(act, "promptRegister")
        val email = dlg.view<EditText>(R.id.input_email)
        dlg.view<EditText>(R.id.input_password).setText(PASSWORD)
        dlg.view<EditText>(R.id.input_confirm_password).setText(PASSWORD)
        email.setText(taken)
        dlg.view<View>(R.id.btn_register).performClick()
        assertTrue(waitFor { email.error != null })
        // The server's own message is shown on the email field.
        assertEquals("This email is already registered", email.error.toString())

        val fresh = newEmail()
        email.setText(fresh)
        dlg.view<View>(R.id.btn_register).performClick()
        // The second attempt, with an unused email, succeeds and opens the confirmation dialog.
        val confirm = shown(act, "promptConfirmRegister")
        // The confirmation dialog carries the new email as its argument.
        assertTrue(confirm is DlgConfirmRegister && confirm.requireArguments().getString("email") == fresh)
        // Registering also signs the new account in.
        assertEquals(server.user(fresh)!!.id, AccountManager.currentAccount().user_id)
    }

    /** The server's answer picks the next screen: mail sent, then (once validated) the validation confirmation. */
    @Test fun resendValidationFollowsTheServersAnswer() {
        // An unvalidated account is needed so the validation prompt applies.
        val email = newAccount(validated = false)
        logIn(email)
        val act = mainActivity()
        val fm = act.supportFragmentManager
        DlgValidationRequired.create("favorites").show(fm, "promptValidation")
        shown(act, "promptValidation").view<View>(R.id.btn_resend).performClick()
        assertTrue(shown(act, "promptConfirmRegister") is DlgConfirmRegister)
        // The resend is checked by the server's mail count, not only by the dialog that follows.
        assertEquals(2, server.user(email)!!.validationMails)

        // Once the server marks the account validated, the same resend leads to a different
        // screen.
        server.validate(email)
        DlgValidationRequired.create("favorites").show(fm, "promptValidation")
        shown(act, "promptValidation").view<View>(R.id.btn_resend).performClick()
        assertTrue(waitFor { fm.fragments.any { it is DlgConfirmValidation } })
        // No validation-required dialog may be left showing over the confirmation.
        assertFalse(fm.fragments.any { it is DlgValidationRequired && it.dialog?.isShowing == true })
    }
}
