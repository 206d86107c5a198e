package android.radioparadise.com.core.data

import android.radioparadise.com.core.managers.RpChannel
import com.squareup.moshi.JsonClass

/**
 * One audio block of a channel and its songs; [positionSongInfo] and [positionMillis] give the
 * play position, [cacheSongblockId] and [groupSongblockId] its place in the cache.
 */
@JsonClass(generateAdapter = true)
data class Songblock(
    val blank: Boolean = false,
    val event: Long = 0L,
    val type: String = "",
    val end_event: Long = 0L,
    val length: Long = 0L,
    val url: String = "",
    val rpChannel: RpChannel = RpChannel.createDefault(),
    val bitrate: Int = 0,
    val cue: Long = 0L,
    val expiration: Long = 0L,
    val filename: String = "",
    val image_base: String = "",
    val song: List<SongInfo> = emptyList(),
    val positionMillis: Long = 0L,
    val positionSongInfo: SongInfo,
    val cacheSongblockId: String,
    val groupSongblockId: String = "",
    val cached: Boolean = false,
    val paused: Boolean = false,
    val sched_time_millis: Long = 0L,
    val timeout_millis: Long = 0L,
    val isWBM: Boolean = false
) {
    /** A block made of station breaks only. */
    val isStationBreak: Boolean get() = song.isNotEmpty() && song.all { it.isStationBreak }
}
