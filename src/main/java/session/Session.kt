package session

import android.radioparadise.com.core.managers.AccountManager
import auth.AccountLevels

/**
 * Any level at or above loggedInLevel counts, so higher levels are signed in too.
 */
object Session {
    /** True for a signed-in account, false for the anonymous one. */
    fun loggedIn(): Boolean = AccountManager.currentState().level >= AccountLevels.loggedInLevel()
}
