package playback

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.managers.SongUpdateManager

/**
 * Tells observers which track's cached song data changed (rating, comment, loaded data), so the
 * screens showing that track reload it. Follows SongUpdateManager.
 */
object TrackIdManager {
    /**
     * Mapped once, so all observers share one source. As a mapped LiveData it follows
     * SongUpdateManager only while observed.
     */
    private val live: LiveData<TrackIdState> = SongUpdateManager.updates().map { TrackIdState(it) }

    fun liveData(): LiveData<TrackIdState> = live
}
