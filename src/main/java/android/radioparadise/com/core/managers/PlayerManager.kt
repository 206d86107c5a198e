package android.radioparadise.com.core.managers

import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.workers.CacheManager
import io.WriteQueue
import io.paperdb.Paper
import store.StateStore
import timber.log.Timber

/**
 * Holds the PlayerState in a StateStore.
 */
object PlayerManager : StateStore<PlayerState>(PlayerState.defaultState()) {

    val instance get() = this

    fun initialize() = restore()

    /** Marks the player as playing again before a new command reaches it. */
    fun resetPlayer() = play()

    fun stopPlayer() = stop()

    /**
     * Handle every state change: persist to disk and update widgets,
     * unless the state is a placeholder.
     */
    override fun onChanged(state: PlayerState) {
        Timber.d("PLAYER STATE CHANGE: " + state.stopped)
        // Placeholder states are neither written to disk nor pushed to widgets, so a placeholder
        // never replaces the last saved state.
        if (!state.placeHolder) {
            persistState(state)
            WidgetUpdater.updateWidgets()
        }
    }

    /** Mark playback as stopped, optionally replacing the songblock */
    fun stop(songblock: Songblock? = null) {
        dispatch {
            Timber.d("PLAYER STATE CHANGE STOP: " + "")
            if (songblock == null) {
                reduce { state -> state.copy(stopped = true) }
            } else {
                // Replaces the whole state and sets placeHolder to false, so onChanged persists it
                // and updates widgets.
                setState(PlayerState(stopped = true, songBlock = songblock, placeHolder = false))
            }
        }
    }

    /** Update songblock (song metadata) without stopping playback */
    fun updateSongblock(songBlock: Songblock, skipCacheUpdate: Boolean = false) {
        dispatch {
            Timber.d("PLAYER STATE CHANGE PUPDATE: " + "")
            // reduce returns the new state, so cache-ahead is computed from the block just set.
            val result = reduce { state -> state.copy(songBlock = songBlock, placeHolder = false) }
            if (!skipCacheUpdate) {
                CacheManager.instance.cacheAheadDefaults(result)
            }
        }
    }

    /** Mark playback as active */
    fun play() {
        dispatch {
            Timber.d("PLAYER STATE CHANGE PLAY: " + "")
            reduce { state -> state.copy(stopped = false) }
        }
    }

    /** Reset to the default state and persist it */
    fun reset() {
        dispatch {
            val default = PlayerState.defaultState()
            // Persisted here as well, since onChanged skips the write when the default state is a
            // placeholder.
            setState(default)
            persistState(default)
        }
    }

    /** Restore last saved state from Paper */
    fun restore() {
        Timber.d("PLAYER STATE CHANGE RESTORE: " + "")
        val SAVED_PLAYER_STATE: PlayerState = try {
            // A missing key gives the default; a read that throws also falls back to the default,
            // so restore never fails.
            Paper.book().read("playerState", PlayerState.defaultState())!!
        } catch (e: Exception) {
            PlayerState.defaultState()
        }
        setState(SAVED_PLAYER_STATE)
    }

    /**
     * Persist state to Paper disk storage via the write queue
     * and notify CacheManager.
     */

    private fun persistState(state: PlayerState) {
        Timber.d("PLAYER STATE CHANGE PERSIST: " + "")
        // The disk write and the CacheManager notification run in this order on the write queue,
        // so CacheManager is notified only after the state is written.
        WriteQueue.enqueue {
            Paper.book().write("playerState", state)
            CacheManager.instance.onPlayerChanged(state)
        }
    }
}
