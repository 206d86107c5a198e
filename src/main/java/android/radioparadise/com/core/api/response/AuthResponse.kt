package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.api.DataClassJsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * Answer of auth, login and register. [status] is "success" for auth and login, "ok" for
 * register; [formError] names a rejected register field.
 */
@JsonClass(generateAdapter = true)
data class AuthResponse(
    val status: String = "",
    val user_id: String = "",
    val email: String = "",
    val displayName: String? = null,
    val token: String = "",
    val level: String = "0",
    val refreshToken: String = "",
    val formError: FormError? = null
)

class AuthResponseJsonAdapter(moshi: Moshi) : DataClassJsonAdapter<AuthResponse>(moshi, AuthResponse::class)
