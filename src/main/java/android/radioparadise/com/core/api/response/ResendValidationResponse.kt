package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.api.DataClassJsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
data class ResendValidationResponse(
    val status: String = "",
    val message: String = ""
)

class ResendValidationResponseJsonAdapter(moshi: Moshi) : DataClassJsonAdapter<ResendValidationResponse>(moshi, ResendValidationResponse::class)
