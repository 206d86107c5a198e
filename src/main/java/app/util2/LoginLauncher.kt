package app.util2

import android.content.Intent
import android.net.Uri
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.dialogs.login.DlgAccountRequired
import android.radioparadise.com.dialogs.login.DlgLogin
import android.radioparadise.com.dialogs.login.DlgValidationRequired
import android.radioparadise.com.dialogs.prompt.DlgPromptRateSong
import android.radioparadise.com.ui.act.LoginHolder
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

/**
 * Entry points of the account flow: login, email validation, rating, and links opened in the
 * browser.
 */
object LoginLauncher {

    /** Starts the login flow in [activity], the [LoginHolder] that hosts the account dialogs. */
    fun launch(holder: LoginHolder, activity: AppCompatActivity) {
        openLogin(activity)
    }

    /**
     * Rating entry: a logged-in account gets the rating prompt, anyone else is told that rating
     * needs an account.
     */
    fun launch(fm: FragmentManager, songInfo: SongInfo, showCommentButton: Boolean) {
        if (AccountManager.hasPremiumLevel()) {
            // The tags let the fragment manager find the shown dialog again.
            DlgPromptRateSong.newInstance(songInfo, showCommentButton).show(fm, "promptRateSong")
        } else {
            DlgAccountRequired.create("rate").show(fm, "promptAccountRequired")
        }
    }

    /**
     * Login is optional: skipping keeps the anonymous account the app already has, so nothing is
     * left to do here.
     */
    fun skip(activity: AppCompatActivity) {
    }

    /**
     * After registering: the validation prompt, whose resend asks the server and goes on to login,
     * the validated confirmation or the mail-sent confirmation as the server answers.
     */
    fun confirmRegister(holder: LoginHolder, activity: AppCompatActivity) {
        // Shown in the activity's own fragment manager under "promptValidation".
        DlgValidationRequired.create("register").show(activity.supportFragmentManager, "promptValidation")
    }

    fun openLogin(activity: AppCompatActivity) {
        // show adds a new dialog on each call; an already shown "promptLogin" is not replaced.
        DlgLogin.create().show(activity.supportFragmentManager, "promptLogin")
    }

    /** Opens [url] in the browser. */
    fun openUrl(url: String) {
        // NEW_TASK is required because the application context, not an activity, starts it;
        // Android throws without it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        App.instance.startActivity(intent)
    }
}
