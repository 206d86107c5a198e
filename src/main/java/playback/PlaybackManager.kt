/*
 * Holds the cast-side state as one StateStore singleton: the block the receiver plays, whether
 * casting is on, and the receiver's playback state. prepareForCast seeds the block from the local
 * player, enterCastMode turns casting on, and updateCastMeta swaps in a block rebuilt from
 * receiver metadata. stop returns to the initial state but keeps the last block. Every change goes
 * through updateState, so it is stored and published under the store's lock.
 */
package playback

import android.radioparadise.com.core.chromecast.CastSongBlock
import android.radioparadise.com.core.chromecast.CastSongInfo
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerManager
import store.StateStore

/**
 * Cast side of playback: whether a cast session holds playback, what the receiver plays and its
 * playback state.
 */
object PlaybackManager : StateStore<CastState>(CastState.initial()) {

    /**
     * Returns the object itself, the same as naming PlaybackManager directly.
     */
    val instance get() = this

    /** Carries the local block over, so the cast state starts from what was playing here. */
    fun prepareForCast() {
        val local = PlayerManager.readState().songBlock
        // Only the block is taken over; casting and playbackState keep their current values.
        updateState { it.copy(songBlock = local) }
    }

    fun enterCastMode() {
        updateState { it.copy(casting = true) }
    }

    fun stop() {
        // Casting and playbackState go back to their initial values, but the last block survives
        // stop.
        updateState { CastState.initial().copy(songBlock = it.songBlock) }
    }

    fun setPlaybackState(playbackState: Int) {
        updateState { it.copy(playbackState = playbackState) }
    }

    fun updateCastMeta(castSongBlock: CastSongBlock) {
        // Each receiver song is converted with the block's channel, not a channel of its own.
        val songs = castSongBlock.song.map { toSongInfo(it, castSongBlock) }
        // positionSongInfo is built from currentSong with the same conversion as the list entries.
        val songblock = Songblock(
            event = castSongBlock.event,
            type = castSongBlock.type,
            end_event = castSongBlock.end_event,
            url = castSongBlock.url,
            rpChannel = castSongBlock.channel,
            bitrate = castSongBlock.bitrateInt,
            image_base = castSongBlock.image_base,
            song = songs,
            positionSongInfo = toSongInfo(castSongBlock.currentSong, castSongBlock),
            cacheSongblockId = ""
        )
        // Replaces the whole block; casting and playbackState are untouched.
        updateState { it.copy(songBlock = songblock) }
    }

    /**
     * Fields not passed here take SongInfo's defaults.
     */
    private fun toSongInfo(castSongInfo: CastSongInfo, castSongBlock: CastSongBlock) = SongInfo(
        song_id = castSongInfo.song_id,
        title = castSongInfo.title,
        artist = castSongInfo.artist,
        album = castSongInfo.album,
        cover = castSongInfo.cover,
        rpChannel = castSongBlock.channel
    )
}
