package rating

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import playback.TrackIdManager

/**
 * Rating changes, as reported for every song update through TrackIdManager.
 */
object RatingManager {
    /**
     * A null track id becomes an empty song id, so every update still yields an event.
     */
    private val events: LiveData<RatingEvent> =
        TrackIdManager.liveData().map { RatingEvent(it.trackId ?: "") }

    fun ratingEvents(): LiveData<RatingEvent> = events
}
