/*
 * Turns the current account and the player id into a single Cookie header string. The username,
 * user id and password are filled in only when the account's asink is Done, and stay empty
 * otherwise. Only the username is URL-encoded; the other values are appended as they are. The
 * C_validated flag comes from the account level, whatever the asink state.
 */
package app.api

import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.AccountManager
import app.player.PlayerIds
import app.util2.LevelRules
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/** Builds the `Cookie` header value sent with API requests. */
object SessionCookies {
    fun buildCookieHeader(): String {
        val account = AccountManager.currentAccount()
        var username = ""; var userId = ""; var password = ""
        if (account.asink is Asink.Done) {
            username = account.username
            userId = account.user_id
            password = account.passwd
        }
        val sb = StringBuilder()
        try {
            // A username of "a b" is encoded as "a+b"; if UTF-8 were reported unsupported, the
            // fixed marker encoding_error is sent instead.
            sb.append("C_username=" + URLEncoder.encode(username, "UTF-8") + ";")
        } catch (e: UnsupportedEncodingException) {
            sb.append("C_username=encoding_error;")
        }
        // Levels at or above the validated level give "yes"; a level of zero gives "no" unless
        // validatedLevel() is zero or below.
        val validated = account.level >= LevelRules.AccountLevels.validatedLevel()
        sb.append(" C_validated=").append(if (validated) "yes" else "no").append(";")
            .append(" C_passwd=").append(password).append(";")
            .append(" C_user_id=").append(userId).append(";")
            .append(" player_id=").append(PlayerIds.instance.playerId()).append(";")
            .append(" source=6;")
        return sb.toString()
    }
}
