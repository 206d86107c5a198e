package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CacheResponse(
    val chan: Int,
    val bitrate: String,
    val start_event: String,
    val image_base: String,
    val end_event: String,
    val length: Int,
    val block: Map<String, BlockResponse>
)
