/*
 * Turns play responses from the API into Songblock objects, and searches CacheManager's cached
 * state for the songblock that holds the song after a given one. toSongblock is the shared
 * conversion step: fetchSongblock, requestStart and the fallback in findCachedSongblock each call
 * the play endpoint through ApiCallRunner, pass a success to it, and return null on any other
 * result. isCached and findCachedSongblock walk the same structures: the group map, the
 * cache-ahead group and the download map. They first search the songblock's own group, then
 * cache-ahead. toSongblock also pushes the response's cache-ahead timeouts into CacheManager, so
 * every successful fetch updates that state too.
 */
package android.radioparadise.com.core.managers

import android.radioparadise.com.core.api.response.CacheAheadTimeout
import android.radioparadise.com.core.api.response.PlayResponse
import android.radioparadise.com.core.api.response.SyncPlayer
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.workers.CacheManager
import app.api.ApiClient
import app.download.NetworkStateHolder
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import network.ApiCallRunner
import network.ApiResult
import session.Session
import timber.log.Timber

/**
 * Converts PlayResponse into Songblock objects and checks the disk cache.
 */
object SongblockCache {

    /**
     * Song entries are keyed by the strings "0", "1", and so on, and are read in order until a key
     * is missing. The response must contain key "0", otherwise songs stays empty and songs.first()
     * throws NoSuchElementException.
     */
    fun toSongblock(playResponse: PlayResponse, rpChannel: RpChannel, audioQuality: Int): Songblock {
        val songs = mutableListOf<SongInfo>()
        // The last index comes from the map size, so lastInBlock is only set when the keys run
        // without a gap from 0. For example, keys "0", "1", "3" give size 3 and lastSongIndex 2,
        // but the loop stops after 1, so no song is marked last.
        val lastSongIndex = playResponse.song.size - 1

        var i = 0
        while (playResponse.song.containsKey(i.toString())) {
            val isLast = (i == lastSongIndex)
            val entry = playResponse.song[i.toString()]!!
            // Each song's cover becomes an absolute URL, built from the scheme, the response's
            // image base and the entry's own path. The channel given by the caller overrides the
            // entry's channel.
            val songInfo = entry.copy(
                cover = "https:" + playResponse.imageBase + entry.cover,
                rpChannel = rpChannel,
                lastInBlock = isLast
            )
            songs.add(songInfo)
            i++
        }

        // The ID combines quality, the first song's event and the channel. It is used as both the
        // cache ID and the group ID, so a fresh block forms its own group, which is the group that
        // isCached and findCachedSongblock search. The downloaded flag is read once, at conversion
        // time.
        val groupId = CacheManager.instance.buildSongblockId(audioQuality, songs.first().event, rpChannel)
        val cached = CacheManager.instance.isDownloaded(groupId)

        // length has its point moved three places right, so "245.5" seconds becomes 245500 ms, and
        // toLong drops any smaller fraction.
        val songblock = Songblock(
            event = playResponse.event.toLong(),
            type = playResponse.type,
            end_event = playResponse.endEvent.toLong(),
            length = BigDecimal(playResponse.length).movePointRight(3).toLong(),
            url = playResponse.url,
            rpChannel = rpChannel,
            bitrate = audioQuality,
            cue = playResponse.cue,
            expiration = playResponse.expiration,
            filename = playResponse.filename[playResponse.bitrate] ?: "",
            image_base = playResponse.imageBase,
            song = songs,
            positionSongInfo = songs.first(),
            cacheSongblockId = groupId,
            groupSongblockId = groupId,
            cached = cached,
            sched_time_millis = playResponse.schedTimeMillis,
            timeout_millis = playResponse.timeoutMillis
        )

        // Sync cache-ahead timeouts with CacheManager
        val cacheAheadTimeouts = mutableListOf<CacheAheadTimeout>()
        // These timeouts use the same "0", "1" key walk. When key "0" is absent,
        // updateCacheAheadTimeouts is still called, with an empty list.
        var ci = 0
        while (playResponse.cacheAheadTimeout.containsKey(ci.toString())) {
            cacheAheadTimeouts.add(playResponse.cacheAheadTimeout[ci.toString()]!!)
            ci++
        }
        CacheManager.instance.updateCacheAheadTimeouts(cacheAheadTimeouts)

        return songblock
    }

    /** Fetch a songblock from remote for a given SyncPlayer event. */
    fun fetchSongblock(syncPlayer: SyncPlayer, useDefaultSettings: Boolean = true): Songblock? {
        // runBlocking blocks the calling thread until the IO request and ApiCallRunner finish. The
        // channel is not passed in, so it is resolved from the response's chan through
        // ChannelManager.
        var localAudioQuality = CacheManager.instance.readState().cacheSettings.audioQuality

        val result = runBlocking(Dispatchers.IO) {
            val resultPlay = ApiClient.instance.api.play(
                quality = localAudioQuality,
                request = "sync_" + syncPlayer.sourceName(),
                loggedIn = Session.loggedIn()
            )
            ApiCallRunner.execute(resultPlay)
        }
        if (result is ApiResult.Success) {
            val playResponse = result.value
            return toSongblock(playResponse, ChannelManager.getChannelById(playResponse.chan), localAudioQuality)
        }
        return null
    }

    /**
     * This is the suspending counterpart for a "start" request. The channel is sent with the
     * request and is also handed to toSongblock as given, rather than being looked up from the
     * response.
     */
    suspend fun requestStart(rpChannel: RpChannel): Songblock? {
        var localAudioQuality = CacheManager.instance.readState().cacheSettings.audioQuality
        val resultPlay = ApiClient.instance.api.play(
            quality = localAudioQuality,
            request = "start", loggedIn = Session.loggedIn(),
            channel = rpChannel.chan
        )
        val result = ApiCallRunner.execute(resultPlay)
        if(result is ApiResult.Success){
            val playResponse = result.value
            return toSongblock(playResponse, rpChannel, localAudioQuality)
        }
        return null
    }

    /**
     * Check disk cache:
     * 1. Look for a songblock in previous songblock's cache group with a song after the given one.
     * 2. Look in cache-ahead for a song after the given one (only when data is not allowed).
     * A cache-ahead songblock also counts as available when data is allowed.
     */
    fun isCached(songBlock: Songblock, songInfo: SongInfo): Boolean {
        // The search target is one past the current song's event. For example, if the current song
        // has event 1000, the match is the first song with event 1001 or later, which may be later
        // than 1001.
        val event = songInfo.event + 1
        var cachedSongblock: Songblock? = null
        val cachedState = CacheManager.instance.readState()

        Timber.d("CachedState %s", cachedState.timestamp)

        // 1. check previous songblock if not cache-ahead
        if (songBlock.groupSongblockId != "cache-ahead") {
            // Only the group whose ID equals this songblock's group ID is scanned. Inside it,
            // station breaks are skipped, and a block counts only if its download entry has
            // fileStatus 200.
            for ((_, cachedSongblockGroup) in cachedState.cacheGroupSongblockMap) {
                if (cachedSongblockGroup.cacheGroupSongblockId != songBlock.groupSongblockId) continue
                for ((_, innerCachedSB) in cachedSongblockGroup.cacheSongblockMap) {
                    if (!innerCachedSB.isStationBreak) {
                        if (cachedState.downloadSongblockMap.containsKey(innerCachedSB.cacheSongblockId)) {
                            val downloadSongblock = cachedState.downloadSongblockMap[innerCachedSB.cacheSongblockId]!!
                            if (downloadSongblock.fileStatus == 200) {
                                for (song in innerCachedSB.song) {
                                    if (song.event >= event) {
                                        // The copy takes the matched song's elapsed value as
                                        // positionMillis, so the block is positioned at that song,
                                        // and it is marked cached.
                                        cachedSongblock = innerCachedSB.copy(
                                            positionMillis = song.elapsed,
                                            cached = true
                                        )
                                        // This break leaves only the song loop. The checks after
                                        // the block loop and the group loop carry the stop
                                        // outward.
                                        break
                                    }
                                }
                            }
                        }
                    }
                    if (cachedSongblock != null) break
                }
                if (cachedSongblock != null) break
            }
        }

        // 2. check cache-ahead for a song after the given one
        val cachedCacheAhead = cachedState.cacheGroupCacheAhead
        // The cache-ahead group is searched only while data is not allowed. When data is allowed,
        // the return expression already counts any cache-ahead block as available.
        if (cachedSongblock == null && !NetworkStateHolder.isDataAllowed() && songBlock.groupSongblockId == "cache-ahead" && cachedCacheAhead != null) {
            for ((_, innerCachedSB) in cachedCacheAhead.cacheSongblockMap) {
                if (!innerCachedSB.isStationBreak) {
                    for (song in innerCachedSB.song) {
                        if (song.event >= event) {
                            val downloadSongblock = cachedState.downloadSongblockMap[innerCachedSB.cacheSongblockId]
                            // A block with no download entry yet is not cached.
                            if (downloadSongblock?.fileStatus == 200) {
                                cachedSongblock = innerCachedSB.copy(
                                    positionMillis = song.elapsed,
                                    cached = true
                                )
                                break
                            }
                        }
                    }
                    if (cachedSongblock != null) break
                }
            }
        }

        // Both searches accept a block only when it has a download entry, so a non-null match
        // already satisfies the containsKey check here.
        return (cachedSongblock != null && cachedState.downloadSongblockMap.containsKey(cachedSongblock.cacheSongblockId))
                || (songBlock.groupSongblockId == "cache-ahead" && (NetworkStateHolder.isDataAllowed()))
    }

    /**
     * Find the cached songblock holding the song after the given one.
     * For cache-ahead, fetch it from remote when nothing is cached and data is allowed.
     */
    fun findCachedSongblock(songBlock: Songblock, songInfo: SongInfo): Songblock? {
        // test if next song is in the current cacheGroup
        val event = songInfo.event + 1    // +1 because we currently have songInfo
        var cachedSongBlock: Songblock? = null
        val localAudioQuality = CacheManager.instance.readState().cacheSettings.audioQuality
        val cachedState = CacheManager.instance.readState()

        Timber.d("CachedState %s", cachedState.timestamp)

        // check previous songblock
        if (songBlock.groupSongblockId != "cache-ahead") {
            // try each group
            cachedGroups@ for ((key, cachedSongblockGroup) in cachedState.cacheGroupSongblockMap) {
                if (cachedSongblockGroup.cacheGroupSongblockId == songBlock.groupSongblockId) {
                    // try each songblock in group
                    for ((key1, innerCachedSB) in cachedSongblockGroup.cacheSongblockMap) {
                        // Unlike isCached, this search does not skip station breaks, so a
                        // station-break block can be returned if it is downloaded and holds a song
                        // at or past the target event.
                        if (cachedState.downloadSongblockMap.containsKey(innerCachedSB.cacheSongblockId)) {
                            val downloadSongblock = cachedState.downloadSongblockMap[innerCachedSB.cacheSongblockId]!!
                            if (downloadSongblock.fileStatus == 200) {
                                // find first song with play event => song.event >= song2play.event
                                for (song in innerCachedSB.song) {
                                    if (song.event >= event) {
                                        cachedSongBlock = innerCachedSB.copy(
                                            positionMillis = song.elapsed,
                                            cached = true
                                        )
                                        // This break leaves only the song loop. The labeled break
                                        // after the block loop then stops the group search as
                                        // well.
                                        break
                                    }
                                }

                            }
                        }
                        // break outer loop if found in inner loop
                        if (cachedSongBlock != null) break@cachedGroups
                    }
                }
            }
        }

        // if no match in current cache, try to find it in cache-ahead
        val cachedCacheAhead = cachedState.cacheGroupCacheAhead
        // Unlike isCached, this cache-ahead search runs whatever the network state is. The remote
        // fetch further down is only tried when nothing downloaded is found.
        if (cachedSongBlock == null && songBlock.groupSongblockId == "cache-ahead" && cachedCacheAhead != null) {
            cacheAhead@ for ((key1, innerCachedSB) in cachedCacheAhead.cacheSongblockMap) {
                for (song in innerCachedSB.song) {
                    if (song.event >= event) {
                        val downloadSongblock =
                            cachedState.downloadSongblockMap[innerCachedSB.cacheSongblockId]
                        if (downloadSongblock != null) {
                            if (downloadSongblock.fileStatus == 200) {
                                cachedSongBlock = innerCachedSB.copy(
                                    positionMillis = song.elapsed,
                                    cached = true
                                )
                                break@cacheAhead
                            }
                        }
                    }
                }
                if (cachedSongBlock != null) {
                    break@cacheAhead
                }
            }

        }

        // return the cached songblock if found
        if (cachedSongBlock != null) {
            if (cachedState.downloadSongblockMap.containsKey(cachedSongBlock.cacheSongblockId)) {
                return cachedSongBlock
            }
        }

        // The fallback asks for "play" at the current song's event, not the next one, on this
        // songblock's channel. runBlocking holds the caller until the request completes.
        if(songBlock.groupSongblockId == "cache-ahead" && NetworkStateHolder.isDataAllowed()) {

                val result = runBlocking(Dispatchers.IO) {
                    val resultPlay = ApiClient.instance.api.play(
                        event = songInfo.event,
                        quality = localAudioQuality,
                        request = "play",
                        loggedIn = Session.loggedIn(),
                        channel = songBlock.rpChannel.chan
                    )
                    ApiCallRunner.execute(resultPlay)
                }
                if (result is ApiResult.Success) {
                    return toSongblock(
                        result.value,
                        songBlock.rpChannel,
                        localAudioQuality
                    )
                }
        }

        // The result is null when nothing downloaded matched and no fetch succeeded, or when no
        // fetch was tried because the block is not cache-ahead or data is not allowed.
        return null
    }

}
