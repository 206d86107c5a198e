package app.managers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Tells the screens that the cached data of a song (rating, comments, cover) changed.
 */
object SongUpdateManager {

    private val updatedSongId = MutableLiveData<String>()

    /** The id of the song whose cached data changed last. */
    fun updates(): LiveData<String> = updatedSongId

    fun onSongUpdated(songId: String) {
        updatedSongId.postValue(songId)
    }
}
