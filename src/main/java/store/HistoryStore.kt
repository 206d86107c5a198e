/*
 * Loads the history list from Paper on the first state() read and caches it in a volatile field;
 * later reads take no lock. onSongPlayed prepends an entry, trims the list and then updates the
 * cache and Paper under the same lock.
 */
package store

import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.managers.HistoryState
import android.radioparadise.com.ui.frag.history.HistoryData
import io.paperdb.Paper

/**
 * The offline history: every played song, newest first, at most MAX_ENTRIES, kept with Paper so
 * the history drawer has something to list without network.
 */
object HistoryStore {
    private const val KEY = "offlineHistory"
    private const val MAX_ENTRIES = 100

    @Volatile
    private var current: HistoryState? = null

    val state: HistoryState get() = state()

    fun state(): HistoryState {
        // Fast path: once the list is loaded, no lock is taken, and @Volatile makes a write from
        // another thread visible here.
        current?.let { return it }
        synchronized(this) {
            // Checks again under the lock, so two threads racing on the first read load only once.
            val loaded = current ?: HistoryState(
                try {
                    // A failed read or a stored null gives an empty history instead of an
                    // exception.
                    Paper.book().read<List<HistoryData>>(KEY, emptyList()) ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
            )
            current = loaded
            return loaded
        }
    }

    fun onSongPlayed(songInfo: SongInfo) {
        val entry = HistoryData(
            songInfo.song_id,
            songInfo.title,
            songInfo.artist,
            songInfo.album,
            songInfo.year,
            songInfo.cover,
            songInfo.user_rating
        )
        synchronized(this) {
            // With 100 entries stored, the new entry goes first and take drops the oldest, so 100
            // remain.
            val list = (listOf(entry) + state().offlineHistoryList).take(MAX_ENTRIES)
            current = HistoryState(list)
            // Stores a new ArrayList built from the list.
            Paper.book().write(KEY, ArrayList(list))
        }
    }
}
