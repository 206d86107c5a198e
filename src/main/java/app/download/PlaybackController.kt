/*
 * Serializes playback and download requests into a single PlaybackCommand state, starting from a
 * stopped command on the worker dispatcher. Each public method runs its checks: isRecent() unless
 * forced, connectivity, data allowance and casting. It then either hands the request to the cast
 * session or resets or stops the local player before calling updateState. Every new command gets
 * the current time, a random UUID and a name string. onStateChanged then routes by that exact
 * name, sending download names to CacheDownloadManager and everything else to
 * ServiceCommander.dispatch.
 */
package app.download

import android.radioparadise.com.core.api.response.SyncPlayer
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.chromecast.CastSession
import android.radioparadise.com.core.chromecast.CastSessionManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.PlayerState
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.core.workers.CacheManager
import dispatch.DispatcherHolder
import playback.PlaybackManager
import app.worker.TimedStateWorker
import timber.log.Timber
import java.util.UUID

/**
 *  queues playback and download commands and dispatches them when the state changes
 */
object PlaybackController : TimedStateWorker<PlaybackCommand>(
    PlaybackCommand(isStopped = true), // Start in the stopped state
    DispatcherHolder.workerContext()
)
{

    /**
     * Returns the singleton itself, for callers that expect an instance property.
     */
    val instance: PlaybackController get() = this

    /**
     * Refreshes NetworkStateHolder before a command that may need the network; later isDataAllowed
     * checks read its result.
     */
    private fun checkConnectivity() {
        NetworkStateHolder.checkConnectivity()
    }

    // Restart Downloading of the buffer only
    fun restartDownloading() {
        checkConnectivity()
        // Unlike startDownloading, this posts right away on the caller's path without checking
        // CacheManager's downloading state. The fixed flag keeps onStateChanged's !! on
        // downloadFlag from failing.
        updateState(PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Restart Downloading", downloadFlag = "download_buffer_only"))
    }

    // Stop Downloading, only while a download is running
    fun stopDownloading() {
        runOnBackground {
            // A stop command is posted only if CacheManager reports an active download; otherwise
            // the call is a no-op.
            if (!CacheManager.readState().downloading) return@runOnBackground
            updateState(PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Stop Downloading"))
        }
    }

    /**
     * downloadFlags becomes the command's downloadFlag, which onStateChanged dereferences with !!,
     * so it must be non-null.
     */
    fun startDownloading(downloadFlags: String) {
        checkConnectivity()
        Timber.d("start Downloading")
        runOnBackground {
            // Mirrors stopDownloading: a second start while a download runs is dropped, not
            // queued.
            if ( CacheManager.readState().downloading) return@runOnBackground
            updateState(PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Start Downloading", downloadFlag = downloadFlags))
        }
    }

    fun syncPlayer(syncPlayer: SyncPlayer, force:Boolean = false) {
        runOnBackground {

            // force bypasses the isRecent() check; the network checks below still apply.
            if(isRecent() && !force) return@runOnBackground
            checkConnectivity()
            // When data is not allowed, the request is dropped silently and leaves both state and
            // player untouched.
            if (!NetworkStateHolder.isDataAllowed())  return@runOnBackground

            // While casting, the sync goes to the cast receiver and the local command state is
            // left unchanged.
            if (PlaybackManager.readState().isCasting()) {
                CastSessionManager.sendSyncPlayer(syncPlayer)
            } else {
                // The local player is reset before the new command is published, so dispatching
                // starts from a reset player.
                PlayerManager.resetPlayer()
                // Update Playback State
                val newState = PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Sync", syncPlayer = syncPlayer)

                updateState(newState)
            }
        }
    }

    fun playOfflineBlock(cacheGroupSongblockId: String, force:Boolean = false) {
        runOnBackground {

            // No connectivity check is made here, so offline playback can proceed without network.
            if(isRecent() && !force) return@runOnBackground
            // A cast session is disconnected and given one second before the local player is reset
            // for the offline block.
            if (PlaybackManager.readState().isCasting()) {
                CastSession.disconnect()
                Thread.sleep(1000)
            }
            PlayerManager.resetPlayer()
            // Update Playback State
            val newState = PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Play Offline Block", groupSongblockId = cacheGroupSongblockId)
            updateState(newState)
        }
    }

    /**
     * Change Channel to channelType
     */
    fun changeChannel(channel: RpChannel, force:Boolean = false) {
        runOnBackground {
            if(isRecent() && !force) return@runOnBackground
            checkConnectivity()
            if (!NetworkStateHolder.isDataAllowed()) return@runOnBackground

            // Same split as syncPlayer: the channel goes to the cast session when casting, or
            // becomes a local "Change Channel" command otherwise.
            if (PlaybackManager.readState().isCasting()) {
                CastSessionManager.sendChannel(channel)
            } else {
                PlayerManager.resetPlayer()
                // Update Playback State
                val newState = PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Change Channel", channel = channel)
                updateState(newState)
            }
        }
    }


    // Start Streaming once the app is ready
    fun startStream() {
        runOnBackground {
            // There is no force parameter, so any call inside the isRecent() window is ignored.
            if(isRecent()) return@runOnBackground
            // Polls every 200 ms until App.isReady() returns true; the background task stays
            // occupied for the whole wait.
            while (!App.isReady()) {
                Thread.sleep(200)
            }
            checkConnectivity()
            // If casting started during the wait, nothing is posted locally.
            if (PlaybackManager.readState().isCasting()) return@runOnBackground
            PlayerManager.resetPlayer()
            // Update Playback State
            val newState = PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Start Stream")

            updateState(newState)
        }
    }

    /**
     * Skip Song
     */
    fun skipSong() {
        runOnBackground {
            if(isRecent()) return@runOnBackground
            checkConnectivity()
            // Casting clears the remote state. If this controller's own command is stopped, a skip
            // instead starts the stream. Otherwise a "Skip Song" command is posted.
            if (PlaybackManager.readState().isCasting()) {
                CastSessionManager.clearRemoteState()
            } else if (readState().isStopped) {
                startStream()
            } else {
                updateState(PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Skip Song", false))
            }
        }
    }

    /**
     * stop playing
     */
    fun stopStream(onApp: Boolean = false, swipeRefresh: Boolean = false, immediate: Boolean = true) {
        runOnBackground {
            // onApp skips the isRecent() check, so these stop requests are never dropped for being
            // recent.
            if (!onApp && isRecent()) return@runOnBackground
            // stop the player radio realtime

            PlayerManager.stopPlayer()

            // Both names go to ServiceCommander. Only the exact name "Stop Stream" gets the extra
            // one-second pause in onStateChanged.
            val source = if(swipeRefresh) "Stop Stream clear notifications" else "Stop Stream"
            val command = PlaybackCommand(
                System.currentTimeMillis(),
                UUID.randomUUID().toString(),
                source,
                true,
                immediate
            )
            updateState(command)
        }
    }

    fun startCall() {
        runOnBackground {
            // Call events skip every isRecent and connectivity check, so each one always stops or
            // resets the player and posts its command.
            PlayerManager.stopPlayer()
            updateState(PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "Start Call", true))
        }
    }

    fun endCall() {
        runOnBackground {
            PlayerManager.resetPlayer()
            updateState(PlaybackCommand(System.currentTimeMillis(), UUID.randomUUID().toString(), "End Call", false))
        }
    }

    fun updateCache() {
        runOnBackground {
            if(isRecent()) return@runOnBackground
            checkConnectivity()
            // if we call this method, we want to sync cache with latest
            // channel/player
            val cacheState  = CacheManager.readState()

            //if we are still running avoid mess
            if(cacheState.downloading) {
                // Cache syncing is skipped only while a "download_all" or "download_buffer_only"
                // download runs; other flags fall through.
                if (cacheState.downloadFlag == "download_all" ||
                    cacheState.downloadFlag == "download_buffer_only" )
                   return@runOnBackground
            }

            // The four branches below cover every combination of stopped and a "cache-ahead"
            // block. Playing with cache-ahead calls cacheAhead without force. Playing with another
            // block calls syncPlayer. Stopped with cache-ahead forces cacheAhead. Stopped with
            // another block rebuilds the state first.
            val playerState  = PlayerManager.readState()

            if(!playerState.stopped && playerState.songBlock.groupSongblockId == "cache-ahead") {
                CacheManager.cacheAhead(playerState)
                return@runOnBackground
            }
            if(!playerState.stopped && playerState.songBlock.groupSongblockId != "cache-ahead") {
                // syncPlayer runs its own isRecent(), connectivity and casting checks, without
                // force.
                syncPlayer(SyncPlayer.fromChannel(playerState.songBlock.rpChannel))
                return@runOnBackground
            }
            if(playerState.stopped && playerState.songBlock.groupSongblockId == "cache-ahead") {
                CacheManager.cacheAhead(playerState, force = true)
                return@runOnBackground
            }
            // if we are here it means we are in a stopped state and
            // not CACHE_AHEAD, we sync the player from channel
            // then cache ahead
            if(playerState.stopped && playerState.songBlock.groupSongblockId != "cache-ahead") {
                val channelState = PlayerState.fromChannel(playerState.songBlock.rpChannel)
                // State is re-read after setState so cacheAhead receives the channel-derived state
                // rather than the stale stopped one.
                PlayerManager.setState(channelState)
                CacheManager.cacheAhead(PlayerManager.readState(), force = true)
               return@runOnBackground
            }
        }
    }

    /**
     * Runs on the caller's thread and decides from this controller's isStopped, not from
     * PlayerManager; the chosen method then schedules its own background work.
     */
    fun togglePlayStop() {

        if (PlaybackManager.readState().isCasting()) {
            CastSessionManager.pauseCast()
        } else {
            Timber.d("Toggleplaystop : %s", readState().isStopped)
            if (readState().isStopped) {
                startStream()
            } else {
                stopStream()
            }
        }
    }

    override fun onStateChanged(oldValue: PlaybackCommand, newValue: PlaybackCommand) {
        runOnBackground {
            // Names must match the strings posted above exactly; any other name, including a
            // misspelled download name, falls to ServiceCommander.dispatch.
            when (newValue.name) {
                "Start Downloading" -> CacheDownloadManager.startDownloading(newValue.downloadFlag!!)
                "Stop Downloading" ->  CacheDownloadManager.stopDownloading()
                "Restart Downloading" -> CacheDownloadManager.startDownloading(newValue.downloadFlag!!)
                else -> ServiceCommander.dispatch(newValue)
            }
            // Each dispatch is followed by a 20 ms pause, so a "Stop Stream" command holds this
            // task for about 1020 ms in total.
            Thread.sleep(20)
            if (newValue.name == "Stop Stream") {
                Thread.sleep(1000)
            }
        }
    }
}
