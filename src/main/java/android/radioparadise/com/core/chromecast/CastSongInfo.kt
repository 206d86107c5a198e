package android.radioparadise.com.core.chromecast

import android.radioparadise.com.core.api.DataClassJsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/** A song as the cast receiver reports it. */
@JsonClass(generateAdapter = true)
data class CastSongInfo(
    val song_id: String = "0",
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val cover: String = ""
)

class CastSongInfoJsonAdapter(moshi: Moshi) : DataClassJsonAdapter<CastSongInfo>(moshi, CastSongInfo::class)
