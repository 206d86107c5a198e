package android.radioparadise.com.core.data

import android.radioparadise.com.core.api.DataClassJsonAdapter
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.ui.frag.history.HistoryData
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * One song of a block or of the history. [event] identifies the play, [elapsed] is its start
 * within the block; song id "0" stands for no song.
 */
@JsonClass(generateAdapter = true)
data class SongInfo(
    val song_id: String = "0",
    val event: Long = 0L,
    val elapsed: Long = 0L,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val year: String = "",
    val cover: String = "",
    val rating: String = "",
    val user_rating: String = "",
    val stub: Boolean = false,
    val isStationBreak: Boolean = false,
    val lastInBlock: Boolean = false,
    val rpChannel: RpChannel = RpChannel.createDefault()
) {
    val channel: RpChannel get() = rpChannel

    val isRateable: Boolean get() = !stub && !isStationBreak

    companion object {
        fun fromHistoryData(historyData: HistoryData): SongInfo = SongInfo(
            song_id = historyData.song_id,
            title = historyData.title,
            artist = historyData.artist,
            album = historyData.album,
            year = historyData.year,
            cover = historyData.cover,
            user_rating = historyData.user_rating
        )
    }
}

class SongInfoJsonAdapter(moshi: Moshi) : DataClassJsonAdapter<SongInfo>(moshi, SongInfo::class)
