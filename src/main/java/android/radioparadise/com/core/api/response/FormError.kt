package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

/** A rejected form field and its message; the JSON key of [field_] is "field". */
@JsonClass(generateAdapter = true)
data class FormError(
    val field_: String,
    val message: String
)
