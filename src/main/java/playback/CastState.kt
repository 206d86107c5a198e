package playback

import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerState
import android.support.v4.media.session.PlaybackStateCompat

/**
 * Cast side of playback: the block the cast receiver plays, whether playback is on the cast
 * device, and the receiver's playback state (a PlaybackStateCompat state).
 */
data class CastState(
    val songBlock: Songblock,
    val casting: Boolean = false,
    val playbackState: Int = PlaybackStateCompat.STATE_NONE
) {
    /** The state itself, for callers that read it as PlaybackManager.state.value. */
    val value: CastState get() = this

    fun isCasting(): Boolean = casting

    /** A cast session holds playback, so the local media session is not needed. */
    fun isActive(): Boolean = casting

    /**
     * Buffering counts as playing. This is never true outside a cast session, whatever
     * playbackState holds.
     */
    fun isPlaying(): Boolean = casting &&
        (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_BUFFERING)

    companion object {
        // Not casting, no playback state, on the local player's default block.
        fun initial(): CastState = CastState(PlayerState.defaultState().songBlock)
    }
}
