package android.radioparadise.com.core.chromecast

import android.radioparadise.com.core.managers.RpChannel
import com.squareup.moshi.JsonClass

/** The block a cast receiver plays, parsed from its media metadata. */
@JsonClass(generateAdapter = true)
data class CastSongBlock(
    val blank: Boolean = false,
    val event: Long = 0L,
    val type: String = "",
    val end_event: Long = 0L,
    val length: String = "",
    val url: String = "",
    val channel: RpChannel = RpChannel.createDefault(),
    val filename: Map<String, String> = emptyMap(),
    val image_base: String = "",
    val song: List<CastSongInfo> = emptyList(),
    val bitrateInt: Int = 0,
    val currentSong: CastSongInfo = CastSongInfo()
)
