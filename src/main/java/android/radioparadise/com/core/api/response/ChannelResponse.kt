package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChannelResponse(
    val chan: String,
    val title: String,
    val stream_name: String
)
