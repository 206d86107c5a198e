package android.radioparadise.com.core.api.response

import android.radioparadise.com.core.data.SongInfo
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NowPlayingResponse(
    val userId: String,
    val playerId: String,
    val histNum: String,
    val song: Map<String, SongInfo>
) {
    val songs: Map<String, SongInfo> get() = song
}
