/*
 * Keeps a Paper book of song details keyed by song id, filled from the API (with a Base64 copy of
 * the large cover) and from local rating, comment and play actions. Reads go through readSongData,
 * which turns any read error into null. New entries go through cacheSong, which counts writes,
 * notifies SongUpdateManager for non-stub songs and calls pruneIfOverLimit. Rating and commenting
 * update the stored copy first, then notify listeners and enqueue a server task on TaskQueue.
 */
package app.download

import android.radioparadise.com.core.api.response.SongData
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.core.workers.RpTaskComment
import android.radioparadise.com.core.workers.RpTaskHistory
import android.radioparadise.com.core.workers.RpTaskRateSong
import android.util.Base64

import app.api.ApiClient
import store.HistoryStore
import app.managers.SongUpdateManager
import network.ApiResult
import app.network.safeCall
import app.worker.MediaWorker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import io.paperdb.Book
import io.paperdb.Paper

object SongDataCache : MediaWorker<SongDataWorkerState>(SongDataWorkerState()) {

    val instance: SongDataCache get() = this

    private val book = Paper.book("SONG_DATA")

    // Number of songs written since the last prune; pruning runs once it is above 100
    private var songsWrittenSincePrune = 100

    /**
     * Returns null for song id "0" or when the song data request fails. A failed cover download
     * still returns the song data, just without cover_base64.
     */
    private suspend fun loadSongData(songInfo: SongInfo): SongData? {
        if (songInfo.song_id == "0")
            return null
        val songResult = safeCall(ApiClient.instance.api.getSongData(songInfo.song_id))
        if (songResult !is ApiResult.Success) return null
        val songData = songResult.data
        val coverResult = safeCall(ApiClient.instance.api.fetchUrl(songData.large_cover))
        if (coverResult is ApiResult.Success) {
            // The whole cover body is read into memory. NO_WRAP keeps the encoded text on one
            // line.
            val image64 = Base64.encodeToString(coverResult.data.byteStream().readBytes(), Base64.NO_WRAP)
            return songData.copy(cover_base64 = image64)
        }

        return songData
    }

    private fun cacheSong(songData: SongData) {
        runOnBackground {
            songsWrittenSincePrune++
            book.write(songData.song_id, songData)
            if (!songData.stub) SongUpdateManager.onSongUpdated(songData.song_id)
            // Because the counter starts at 100, the first write after startup raises it to 101
            // and triggers a prune.
            pruneIfOverLimit()
        }
    }

    /**
     * Updates the rating of a cached song that is fully loaded, otherwise loads the song data and caches it.
     */
    suspend fun refreshSongData(songInfo: SongInfo) {
        // A cached song counts as fully loaded only when it is not a stub and has a cover. In that
        // case only the rating from songInfo is written, with no network call and no update
        // notification.
        readSongData(songInfo.song_id)?.let { songData ->
            if (!songData.stub && songData.cover_base64 != null) {
                book.write(songData.song_id, songData.copy(user_rating = songInfo.user_rating))
                return
            }
        }
        loadSongData(songInfo)?.let { songData ->
            cacheSong(songData)
        }
    }

    /**
     * Fire-and-forget form of the load-and-cache path on Dispatchers.IO. A failed load leaves the
     * cache unchanged.
     */
    fun launchSongRefresh(songInfo: SongInfo) {
        launch(Dispatchers.IO) {
            loadSongData(songInfo)?.let { songData ->
                cacheSong(songData)
            }
        }
    }


    /**
     * Trims the song cache once more than 100 songs were written since the last trim, removing entries
     * that are not the current song, in a cached song block or in the offline history.
     */
    fun pruneIfOverLimit() {
        if (songsWrittenSincePrune <= 100)
            return
        runOnBackground {
            // The count is checked again inside the block, so a second queued prune that runs
            // after the first has reset the count returns early.
            if (songsWrittenSincePrune <= 100)
                return@runOnBackground
            val playerState = PlayerManager.state
            val cacheState = CacheManager.state
            val historyState = HistoryStore.state

            val keepSet = hashSetOf<String>()
            // Ids to keep come from the player's current position, the cache-ahead group, every
            // cached song block group and the offline history. For example, a book of 150 songs
            // with 20 of them referenced loses the other 130.
            keepSet.add(playerState.songBlock.positionSongInfo.song_id)
            cacheState.cacheGroupCacheAhead?.let {
                it.cacheSongblockMap.values.forEach { songBlock ->
                    songBlock.song.forEach { songInfo ->
                        keepSet.add(songInfo.song_id)
                    }
                }
            }
            cacheState.cacheGroupSongblockMap.values.forEach { songBlockGroup ->
                songBlockGroup.cacheSongblockMap.values.forEach { songBlock ->
                    songBlock.song.forEach { songInfo ->
                        keepSet.add(songInfo.song_id)
                    }
                }
            }
            historyState.offlineHistoryList.forEach {
                keepSet.add(it.song_id)
            }
            book.allKeys.forEach {
                if (!keepSet.contains(it))
                    book.delete(it)
            }
            songsWrittenSincePrune = 0
        }
    }

    suspend fun prefetchSongblock(songBlock: Songblock) {
        songBlock.song.forEachIndexed { index, it ->
            if (it.song_id == "0") return@forEachIndexed
            refreshSongData(it)
        }
    }

    /**
     * The history event is queued for the server before the local work. refreshStubSong makes sure
     * a cache entry exists before HistoryStore records the play.
     */
    fun recordPlay(songInfo: SongInfo, timeStamp: Long) {
        TaskQueue.instance.enqueue(
            RpTaskHistory(
                song_id = songInfo.song_id,
                event = songInfo.event,
                chan = songInfo.rpChannel.chan,
                time = timeStamp
            )
        )
        runOnBackground {
            refreshStubSong(songInfo)
            HistoryStore.onSongPlayed(songInfo)
        }
    }

    fun addComment(songInfo: SongInfo, comment: String) {
        val songData = SongDataCache.readSongData(songInfo.song_id)
        if (songData == null) {
            SongDataCache.cacheSong(
                SongData.fromSongInfo(
                    songInfo,
                    comment = comment
                )
            )
        } else {
            val commentList = songData.comments.toMutableList()
            // The newest comment goes first in the list.
            commentList.add(0, comment)
            SongDataCache.book.write(
                songInfo.song_id,
                songData.copy(
                    comments = commentList.toList()
                )
            )
        }
        // The direct book write above skips cacheSong, so neither the write counter nor pruning is
        // touched on that path, and listeners are notified here for both paths.
        SongUpdateManager.onSongUpdated(songInfo.song_id)
        TaskQueue.instance.enqueue(RpTaskComment(songInfo = songInfo, comment = comment))
    }

    /**
     * A stub songInfo yields null without touching the cache. A missing entry is built from
     * songInfo, cached and returned. A cached stub is returned at once while a refresh is
     * launched.
     */
    fun getOrCreateSong(songInfo: SongInfo): SongData? {
        if (songInfo.stub)
            return null
        val songData = readSongData(songInfo.song_id)
        if (songData == null) {
            val newSong = SongData.fromSongInfo(
                songInfo,
                user_rating = songInfo.user_rating
            )
            cacheSong(newSong)
            return newSong
        }
        if (songData.stub)
            launchSongRefresh(songInfo)
        return songData
    }

    /**
     * Returns cached data only when it is not a stub; otherwise it loads from the API, caches any
     * result and returns it, or null.
     */
    suspend fun fetchSongData(songInfo: SongInfo): SongData? {
        readSongData(songInfo.song_id)?.let {
            if (!it.stub) return it
        }
        val songData = loadSongData(songInfo)
        if (songData != null) {
            cacheSong(songData)
            return songData
        }
        return songData
    }

    fun rateSong(songInfo: SongInfo, userRating: String) {
        val songData = SongDataCache.readSongData(songInfo.song_id)
        if (songData == null) {
            SongDataCache.cacheSong(
                SongData.fromSongInfo(
                    songInfo,
                    userRating
                )
            )
        } else {
            // As with comments, only the rating field of the stored copy changes, and the write
            // bypasses cacheSong.
            SongDataCache.book.write(
                songInfo.song_id,
                songData.copy(user_rating = userRating)
            )
        }
        SongUpdateManager.onSongUpdated(songInfo.song_id)
        TaskQueue.instance.enqueue(RpTaskRateSong(songInfo = songInfo, rating = userRating))
    }

    fun readSongData(song_id: String): SongData? {
        return try {
            // Any read failure, including a deserialization error, becomes null, so callers treat
            // the entry as missing and may overwrite it.
            book.read<SongData>(song_id)
        } catch (_: Exception) {
            null
        }
    }

    fun refreshStubSong(songInfo: SongInfo) {
        val songData = getOrCreateSong(songInfo)
        // A stub result launches a refresh here, in addition to any refresh getOrCreateSong
        // launched for a cached stub.
        if (songData?.stub == true)
            launchSongRefresh(songInfo)
    }
}
