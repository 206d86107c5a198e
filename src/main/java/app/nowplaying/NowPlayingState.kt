package app.nowplaying

import android.radioparadise.com.core.api.response.SongData
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.managers.PlayerState
import app.download.SongDataCache
import app.worker.TriggeredState
import playback.CastState
import java.util.UUID

/**
 * What Now Playing shows: the local player and cast states, the song of whichever of them plays
 * (the cast one while casting), that song's cached data and the random background picked for an
 * empty cover. trigger and mediaId stay the same while the song does.
 */
data class NowPlayingState(
    override val timestamp: Long = System.currentTimeMillis(),
    override val trigger: String = UUID.randomUUID().toString(),
    val playerState: PlayerState,
    val castState: CastState,
    val songInfo: SongInfo? = null,
    val randomBGContainer: Int = 0,
    val randomBGMover: Int = 0,
    val mediaId: String = "",
    val songData: SongData? = null
) : TriggeredState() {

    companion object {
        fun initial(): NowPlayingState =
            NowPlayingState(playerState = PlayerState.defaultState(), castState = CastState.initial())

        fun create(playerState: PlayerState, castState: CastState, previousState: NowPlayingState): NowPlayingState {
            // While casting, the cast's song is shown even when the local player has one.
            val songBlock = if (castState.isCasting()) castState.songBlock else playerState.songBlock
            val songInfo = songBlock.positionSongInfo
            // The initial state has no songInfo, so the first create always counts as a new song.
            val sameSong = previousState.songInfo != null && previousState.songInfo.song_id == songInfo.song_id
            // Cached data is reused only when the previous state already held it; otherwise it is
            // looked up again even for the same song.
            val songData = if (sameSong && previousState.songData != null) {
                previousState.songData
            } else if (songInfo.song_id != "0") {
                SongDataCache.getOrCreateSong(songInfo)
            } else {
                null
            }
            // copy keeps randomBGContainer and randomBGMover. trigger and mediaId get new UUIDs
            // only when the song changes.
            return previousState.copy(
                timestamp = System.currentTimeMillis(),
                trigger = if (sameSong) previousState.trigger else UUID.randomUUID().toString(),
                playerState = playerState,
                castState = castState,
                songInfo = songInfo,
                mediaId = if (sameSong) previousState.mediaId else UUID.randomUUID().toString(),
                songData = songData
            )
        }
    }
}
