package app.managers

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Tells the screens that the cached data of a song (rating, comments, cover) changed.
 */
object SongUpdateManager {

    private val updatedSongId = MutableLiveData<String>()

    /** The id of the song whose cached data changed last. */
    fun updates(): LiveData<String> = updatedSongId

    private val main = Handler(Looper.getMainLooper())

    /** Every id reaches the observers: postValue would pass on only the last of several posted at once. */
    fun onSongUpdated(songId: String) {
        // value may only be set on the main thread, so the post lets callers on any thread report
        // an update.
        main.post { updatedSongId.value = songId }
    }
}
