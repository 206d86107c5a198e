package testing

import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.ChannelManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.api.ApiClient
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.cratorsoft.act.ActRPHD_
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import server.ApiServer

/** Accounts on the replacement server and the account dialogs shown in the main activity. */
object AccountFixtures {
    /**
     * One password for every fixture account.
     */
    const val PASSWORD = "secret1"

    /**
     * [startApp], then waits for the account load it started (and the favourites fetches that follow)
     * to end, so a test's own login is not overwritten by the startup's authentication.
     */
    fun startSettled() {
        startApp()
        settle()
    }

    fun settle() {
        // No child jobs in either manager's scope means none of their coroutines are still
        // running.
        waitFor { AccountManager.coroutineContext.job.children.none() && ChannelManager.coroutineContext.job.children.none() }
    }

    /**
     * nanoTime keeps emails unique across calls.
     */
    fun newEmail(): String = "u${System.nanoTime()}@example.com"

    /** Registers a new account on the server (validated if asked) and returns its email. */
    fun newAccount(validated: Boolean = true): String {
        val email = newEmail()
        // execute() is synchronous. The register response is not checked.
        ApiClient.api.register(email, PASSWORD).execute()
        // Validation is set on the server side, with no email step.
        if (validated) ApiServer.shared.validate(email)
        return email
    }

    /** Logs [email] in as LoginViewModel does on success: the server's answer handed to AccountManager. */
    fun logIn(email: String) {
        // body()!! throws when the login is refused.
        AccountManager.onAuthResponse(ApiClient.api.login(email, PASSWORD).execute().body()!!)
        settle()
    }

    fun mainActivity(): ActRPHD_ = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()

    /** The dialog fragment shown under [tag], once it is there. */
    fun shown(activity: AppCompatActivity, tag: String): DialogFragment {
        // Returns only once the fragment's dialog is showing. On timeout the cast below fails.
        waitFor { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Looks the view up in the dialog's window. dialog!! requires a dialog that is already
     * created.
     */
    fun <T : View> DialogFragment.view(id: Int): T = dialog!!.findViewById(id)

    fun DialogFragment.press(which: WhichButton) {
        (dialog as MaterialDialog).press(which)
    }
}
