package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.data.SongInfo
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BlockResponse(
    val type: String,
    val length: String,
    val url: String,
    val song: Map<String, SongInfo>,
    val sched_time_millis: Long = 0L
)
