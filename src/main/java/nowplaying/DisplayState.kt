package nowplaying

import android.radioparadise.com.R
import android.radioparadise.com.core.api.response.SongData
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerState
import app.nowplaying.NowPlayingState

/**
 * Now Playing as the display reads it.
 */
class DisplayState(private val state: NowPlayingState) {

    /** The cast device's play state while casting, else the local player's. */
    fun isPlaying(): Boolean =
        if (state.castState.isCasting()) state.castState.isPlaying() else !state.playerState.stopped

    /**
     * Same source choice as isPlaying, so the block and the play state always come from the same
     * player.
     */
    fun songblock(): Songblock? =
        if (state.castState.isCasting()) state.castState.songBlock else state.playerState.songBlock

    fun songInfo(): SongInfo? = state.songInfo

    fun songData(): SongData? = state.songData

    /** The random background picked for an empty cover, else the default cover. */
    fun placeholderId(): Int =
        if (state.randomBGContainer != 0) state.randomBGContainer else R.drawable.default_cover

    /**
     * Always the local player's state, even while casting.
     */
    fun playbackInfo(): PlayerState = state.playerState
}
