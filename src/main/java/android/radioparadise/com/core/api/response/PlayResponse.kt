package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.data.SongInfo
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayResponse(
    val event: String,
    val type: String,
    val endEvent: String,
    val length: String,
    val url: String,
    val chan: Int,
    val bitrate: String,
    val cue: Long,
    val expiration: Long,
    val filename: Map<String, String>,
    val imageBase: String,
    val song: Map<String, SongInfo>,
    val schedTimeMillis: Long,
    val timeoutMillis: Long = 0L,
    val cacheAheadTimeout: Map<String, CacheAheadTimeout>
)
