package android.radioparadise.com.core.managers

import android.radioparadise.com.core.arch.Asink

/**
 * The signed-in (or anonymous) account. [username] and [passwd] go into the session cookie; they
 * default to the email and the token the server gave.
 */
data class QAccount(
    val user_id: String = "",
    val email: String = "",
    val displayName: String = "",
    val token: String = "",
    val level: Int = -1,
    val refreshToken: String = "",
    val lastUpdated: Long = 0L,
    val asink: Asink<Unit> = Asink.Idle(),
    val username: String = email,
    val passwd: String = token
) {
    companion object {
        fun createDefault(): QAccount = QAccount()
    }
}
