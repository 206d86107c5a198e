package android.radioparadise.com.core.chromecast

import android.radioparadise.com.core.api.response.SyncPlayer
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.core.workers.CacheManager
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.api.ApiClient
import playback.PlaybackManager
import app.download.PlaybackController
import tasks.CastFollowUp

/**
 * Most functions assert that a cast session and a remote client exist. Calling them with no active
 * session throws inside the launched coroutine.
 */
object CastSessionManager {

    /**
     * Clears the remote state of the cast session.
     */
    fun clearRemoteState() {
        // The Cast remote client is driven from the main thread. Dispatchers.Main always defers,
        // while Main.immediate runs at once when the caller is already on main.
        GlobalScope.launch(Dispatchers.Main) {
            getCastSession()!!.remoteMediaClient!!.stop(null)
        }
    }

    /**
     * Sends a SyncPlayer message via the Cast channel.
     */
    fun sendSyncPlayer(syncPlayer: SyncPlayer) {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            getCastSession()!!.sendMessage(
                "urn:x-cast:rpchrome.message.channel",
                CastMessages.buildSyncPlayerMessage(
                    syncPlayer
                )
            )
        }
    }

    /**
     * Sends a channel message via the Cast channel.
     */
    fun sendChannel(rpChannel: RpChannel) {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            getCastSession()!!.sendMessage(
                "urn:x-cast:rpchrome.message.channel",
                CastMessages.buildChannelMessage(rpChannel)
            )
        }


    }

    /**
     * Sends a status request message to request the current status of the Cast player.
     */
    fun sendStatusRequest(castSession: CastSession) {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            castSession.sendMessage("urn:x-cast:rpchrome.message.channel", CastMessages.buildStatusRequestMessage())
        }
    }

    /**
     * Pauses the Cast playback.
     */
    fun pauseCast() {
        GlobalScope.launch(Dispatchers.Main) {
            getCastSession()!!.remoteMediaClient!!.togglePlayback()
        }
    }

    /**
     * Called when the Cast session is started.
     * Stops local playback, then either requests the receiver status or syncs state and song.
     */
    fun onSessionStarted(castSession: CastSession) {
        val playbackManager = PlaybackManager.instance
        playbackManager.prepareForCast()
        // Local output is stopped and buffering is halted before entering cast mode, so local and
        // remote playback do not overlap.
        PlaybackController.stopStream(onApp = true)
        CacheManager.instance.forceStopBuffer()
        playbackManager.enterCastMode()
        // The follow-up runs two seconds after session start, off the main thread.
        GlobalScope.launch(Dispatchers.Default) {
            delay(2000)
            CastFollowUp.run()
        }
        // Which branch runs depends on the result of hasMediaSession() on the remote client. In one case the
        // receiver is asked for its status. In the other, the player state and current song are
        // read from it directly.
        if (!castSession.remoteMediaClient!!.hasMediaSession()) {
            sendStatusRequest(castSession)
        } else {
            updatePlayerState()
            syncCurrentSong()
        }
    }

    /**
     * Stops the playback.
     */
    fun stopPlayback() {
        PlaybackManager.instance.stop()
    }

    /**
     * Retrieves the current cast session from the CastContext.
     */
    fun getCastSession(): CastSession? {
        return CastContext.getSharedInstance(App.instance.applicationContext).sessionManager.currentCastSession
    }

    /**
     * Reads the current song block from the remote media info.
     * If it is available, it updates the cast meta data.
     */
    fun syncCurrentSong() {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            val remoteMediaClient = getCastSession()!!.remoteMediaClient
            val mediaInfo = remoteMediaClient!!.mediaInfo
            mediaInfo?.let {
                // Only non-null custom data is turned into a string and parsed into a CastSongBlock. If
                // there is no media info, nothing is updated.
                if (mediaInfo.customData != null) {
                    val json = mediaInfo.customData!!.toString()
                    val castSongBlock: CastSongBlock? =
                        ApiClient.instance.createMoshi().adapter(CastSongBlock::class.java).fromJson(json)
                    castSongBlock?.let { PlaybackManager.instance.updateCastMeta(castSongBlock) }
                }
            }
        }
    }

    /**
     * Maps the remote player state to the local playback state.
     */
    fun updatePlayerState() {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            val remoteMediaClient = getCastSession()!!.remoteMediaClient
            val playerState = remoteMediaClient!!.playerState
            // Remote states 0, 1 and 3 map to local state 3, and 2 and 4 map to local state 2. Any
            // other value leaves the local state unchanged.
            when (playerState) {
                0, 1 -> PlaybackManager.instance.setPlaybackState(3)
                2 -> PlaybackManager.instance.setPlaybackState(2)
                3 -> PlaybackManager.instance.setPlaybackState(3)
                4 -> PlaybackManager.instance.setPlaybackState(2)
            }

        }
    }
}
