package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CacheAheadTimeout(
    val timeout_millis: Long,
    val cache_length_millis_max: Long
)
