package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.api.DataClassJsonAdapter
import android.radioparadise.com.core.data.SongInfo
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * Song details from api/papi_info, cached per song id. [stub] marks an entry made locally from a
 * SongInfo that still has to be loaded; [cover_base64] holds the fetched cover.
 */
@JsonClass(generateAdapter = true)
data class SongData(
    val song_id: String = "0",
    val large_cover: String = "",
    val cover_base64: String? = null,
    val user_rating: String = "",
    val comments: List<String> = emptyList(),
    val stub: Boolean = false
) {
    companion object {
        fun fromSongInfo(songInfo: SongInfo, user_rating: String = songInfo.user_rating, comment: String? = null): SongData =
            SongData(
                song_id = songInfo.song_id,
                large_cover = songInfo.cover,
                user_rating = user_rating,
                comments = listOfNotNull(comment),
                stub = true
            )
    }
}

class SongDataJsonAdapter(moshi: Moshi) : DataClassJsonAdapter<SongData>(moshi, SongData::class)
