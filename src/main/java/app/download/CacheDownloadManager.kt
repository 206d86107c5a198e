/*
 * Downloads songblock audio into the on-device cache in the background and prunes stale cache
 * entries, keeping its progress in a DownloadState held by the MediaWorker base. startDownloading
 * publishes a downloading state, and scheduleDownload then walks the cache-ahead group and the
 * offline cache groups. For each songblock, downloadCacheItem calls downloadSongblockSync, which
 * runs downloadSongblock to stream encrypted bytes into a part file. Every loop compares the run's
 * trigger with the current state's trigger, so replacing the state (stopDownloading or a new
 * start) ends an older run at its next check. Each state change is copied into CacheManager, and
 * the first switch to downloading starts DownloadService.
 */
package app.download

import android.content.Intent
import android.os.Process
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.service.DownloadService
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.core.workers.DownloadSongblock
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.errors.FileStatusException
import app.errors.IncompleteDownloadException
import app.http.HttpConnector
import app.player.EncryptingStreamFactory
import app.util2.CacheDirs
import app.worker.MediaWorker
import io.sentry.Sentry
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import javax.crypto.CipherOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

object CacheDownloadManager : MediaWorker<DownloadState>(DownloadState.createEmpty()) {

    val instance: CacheDownloadManager get() = this

    init {
        // lower the priority of the worker thread
        runOnBackground {
            // Android thread priorities are nice values, so a positive 5 ranks below the default
            // of 0.
            Process.setThreadPriority(5)
        }
    }

    /**
     * Runs on every state update: the two fields are mirrored into CacheManager each time, but the
     * service is started only on a false-to-true change of downloading, so later updates during a
     * run never start it again. A failure to start the service is sent to Sentry rather than
     * thrown.
     */
    override fun onStateChanged(oldValue: DownloadState, newValue: DownloadState) {

        log("onChange A")
        // inform CacheManager
        CacheManager.mergeState {
            it.copy(downloading = newValue.downloading, downloadFlag = newValue.downloadFlag)
        }

        if (!oldValue.downloading && newValue.downloading) {
            try {
                // start service
                val intent = Intent(App.instance.applicationContext, DownloadService::class.java)
                ContextCompat.startForegroundService(App.instance.applicationContext, intent)
            } catch (e: Exception) {
                Sentry.captureException(e)
            }
        }

        log("onChange B")

    }

    fun startDownloading(downloadFlag: String) {


        // With no usable cache directory the call leaves the state untouched and nothing is
        // scheduled.
        if (CacheDirs.INSTANCE.isUnavailable()) {
            return
        }

        log("start downloading a")

        // create state
        val state = DownloadState.createDownloading(downloadFlag)
        // The state is published before any background work, so readers see downloading at once
        // and onStateChanged has already started the service.
        updateState(state)

        // invoke in background
        runOnBackground {
            log("start downloading b")
            scheduleDownload(state, downloadFlag)
        }

    }

    fun scheduleDownload(downloadState: DownloadState, downloadFlags: String) {

        runOnBackground {

            // If another start or a stop replaces the state during this wait, the check below ends
            // this run before any download begins.
            Thread.sleep(5000)

            // still valid?
            if (!hasTrigger(downloadState.trigger)) {
                return@runOnBackground
            }

            CacheManager.refreshState()

            // CacheState
            val cacheState = CacheManager.readState()

            // download songblocks of prefetch songblocks
            if ((downloadFlags == "download_all" || downloadFlags == "download_buffer_only") &&
                    PlayerManager.readState().songBlock.groupSongblockId == "cache-ahead" &&
                    cacheState.cacheGroupCacheAhead != null
            ) {

                // The prefetch group is fetched only while the player is on the cache-ahead group
                // and any network is connected, while offline cache groups below also need
                // isOfflineAllowed.
                for (songblock in cacheState.cacheGroupCacheAhead.cacheSongblockMap.values) {

                    // Connectivity is re-read for every songblock, so a block seen while
                    // disconnected is skipped and the loop moves on; it is retried only by a later
                    // run.
                    NetworkStateHolder.refresh()
                    if (NetworkStateHolder.isConnected()) {
                        downloadCacheItem(songblock, downloadState)
                    }

                    // still valid?
                    if (!hasTrigger(downloadState.trigger)) {
                        return@runOnBackground
                    }
                }

            }


            // download cache items
            if ((downloadFlags == "download_all" || downloadFlags == "download_cache_only") &&
                    !cacheState.cacheSettings.pausedOfflineDownloads
            ) {

                // Setting pausedOfflineDownloads skips this whole phase, including blocks that
                // were never fetched.
                for (cacheGroup in cacheState.cacheGroupSongblockMap.values) {
                    for (songblock in cacheGroup.cacheSongblockMap.values) {

                        NetworkStateHolder.refresh()
                        if (NetworkStateHolder.isOfflineAllowed()) {
                            downloadCacheItem(songblock, downloadState)
                        }

                        // still valid?
                        if (!hasTrigger(downloadState.trigger)) {
                            return@runOnBackground
                        }

                    }
                }

            }


            // done
            if (hasTrigger(downloadState.trigger)) {
                // data done
                stopDownloading()
                // The guard above keeps a finished run from stopping a newer run that replaced its
                // state.
                CacheManager.refreshState()
            }

        }

    }

    /**
     * Songblocks whose committed audio already exists are left alone. A result of 200 or 404 is
     * recorded in CacheManager together with its status. Any other result, including -1 from a
     * failed or cancelled transfer, stops the whole run, and the caller's trigger check then exits
     * its loop.
     */
    fun downloadCacheItem(
            songblock: Songblock,
            downloadState: DownloadState
    ) {

        log("downloadCacheItem A " + songblock.cacheSongblockId)
        CacheDirs.INSTANCE.ensureItemDir(songblock.cacheSongblockId)

        var ret = -1


        log("downloadCacheItem B " + songblock.cacheSongblockId)
        if (!CacheDirs.INSTANCE.itemExists(songblock.cacheSongblockId, "audio")) {

            log("downloadCacheItem C " + songblock.cacheSongblockId)
            ret = downloadSongblockSync(songblock, downloadState)

            if (ret == 200 || ret == 404) {

                // notify
                runBlocking {
                    log("downloadCacheItem D " + songblock.cacheSongblockId)

                    if (hasTrigger(downloadState.trigger)) {
                        CacheManager.addDownloadSongblock(DownloadSongblock(songblock.cacheSongblockId, ret))
                    }
                }

            } else {

                if (hasTrigger(downloadState.trigger)) {

                    // data done
                    stopDownloading()

                    // message
                    Sentry.captureException(FileStatusException("FileStatus: $ret"))
                }

            }
        }

    }

    /**
     * The metadata prefetch runs on the IO dispatcher while the audio downloads on the calling
     * thread. Waiting for it before returning means both are finished before the next songblock
     * starts.
     */
    fun downloadSongblockSync(songblock: Songblock, downloadState: DownloadState): Int {
        // prefetch songblock in background
        val deferred = async(Dispatchers.IO) {
            SongDataCache.prefetchSongblock(songblock)
        }

        // download yourself
        val ret = downloadSongblock(songblock, downloadState)

        // end together
        runBlocking(Dispatchers.IO) {
            deferred.await()
        }

        return ret
    }

    /**
     * Returns the HTTP status. It returns -1 after an exception, a short or cancelled transfer, or
     * when the stream is closed early. Bytes go to a part file through the encrypting wrapper and
     * are committed only when the byte count matches Content-Length.
     */
    fun downloadSongblock(songblock: Songblock, downloadState: DownloadState): Int {
        var con: HttpURLConnection? = null
        var out: FileOutputStream? = null
        var outStream: CipherOutputStream? = null
        var ret = -1

        try {

            con = HttpConnector.open(App.instance, songblock.url)
            // Wait at most 5 s to connect and 15 s between reads. A read timeout reaches the
            // SocketTimeoutException branch below.
            con!!.connectTimeout = 5000
            con.readTimeout = 15000
            con.requestMethod = "GET"
            con.doOutput = false
            con.doInput = true
            con.connect()

            val responseCode = con.responseCode

            // store
            if (con.responseCode == 200) {
                val f = CacheDirs.INSTANCE.partFile(songblock.cacheSongblockId, "audio")

                Timber.d("download filepart status %s", f)

                out = f.outputStream()

                Timber.d("download filepart status B %s", f)

                outStream = EncryptingStreamFactory.wrap(BufferedOutputStream(out))


                val `in` = BufferedInputStream(con.inputStream)
                // getContentLength gives -1 when the server sends no length. A total can never be
                // -1, so such a download always takes the incomplete branch.
                val lenghtOfFile = con.contentLength.toLong()

                val data = ByteArray(1024)

                var count = 0
                var total: Long = 0
                // Starting at 51 makes the first read already run the check (52 >= 50). After that
                // it runs on every 50th read, about 50 KiB with the 1024-byte buffer.
                var cnt = 51
                while (count >= 0) {
                    count = `in`.read(data)
                    if (count < 0) {
                        break
                    }

                    // writing data to file
                    outStream!!.write(data, 0, count)

                    // update total
                    total += count.toLong()

                    // check canceled state (less frequently)
                    cnt++
                    if (cnt >= 50) {
                        cnt = 0

                        if (downloadState.trigger != readState().trigger) {
                            // Leaving the loop early leaves total below the length, so a cancelled
                            // download is handled as incomplete: it is reported, its part file is
                            // deleted and -1 is returned.
                            break
                        }
                    }

                }
                // Closing the cipher stream writes its final block and flushes the buffer, which
                // has to happen before the part is committed or measured on disk.
                outStream!!.close()

                if (total == lenghtOfFile) {
                    CacheDirs.INSTANCE.commitPart(songblock.cacheSongblockId, "audio")
                    ret = responseCode
                } else {
                    Sentry.captureException(IncompleteDownloadException(total.toString() + "  :  " + lenghtOfFile))

                    f.delete()


                    // Returning from inside try still runs the finally block, so the connection is
                    // released on this path too.
                    return -1
                }
            } else ret = responseCode

        } catch (e: MalformedURLException) {
            Sentry.captureException(e)
            e.printStackTrace()

        } catch (e: IOException) {
            Sentry.captureException(e)
            e.printStackTrace()

            if (e is SocketTimeoutException) {

                // Toasts have to be shown on the main thread, so the message is posted there while
                // this worker thread carries on.
                launch(Dispatchers.Main) {
                    Toast.makeText(
                            App.instance.applicationContext,
                            "Download error: connection timed out.",
                            Toast.LENGTH_SHORT
                    )
                            .show()

                }

            }
        } catch (e: Exception) {
            Sentry.captureException(e)

            e.printStackTrace()

        } finally {

            // Close and disconnect errors are swallowed, so cleanup never replaces the return
            // value with an exception.
            try {
                try {
                    out?.close()
                } catch (e: Exception) {
                }
                outStream?.close()
            } catch (e: Exception) {
            }

            try {
                con?.disconnect()
            } catch (e: Exception) {
            }

        }

        return ret
    }

    fun downloadAll() {
        startDownloading("download_all")
    }

    fun stopDownloading() {
        log("stopDownloading")
        // The new state carries a different trigger, so any running loop stops at its next trigger
        // comparison.
        updateState(DownloadState.createNotDownloading())
    }

    /**
     * The trigger is captured now. Cleanup is skipped if any state update happens before the
     * background task runs, for example a download starting.
     */
    fun requestCleanup() {
        // cleanup cache
        val state = readState()

        runOnBackground {
            // still the same trigger?
            if (readState().trigger == state.trigger) {
                cleanupCache()
            }
        }
    }

    /**
     * Builds the set of songblock IDs worth keeping, then keeps a directory entry only if its name
     * is both in that set and in CacheManager's download map. Every other entry is deleted. The
     * download map is replaced by the kept entries, so records for blocks whose files are gone are
     * dropped too.
     */
    private fun cleanupCache() {

        val cacheState = CacheManager.readState()

        // not available
        if (CacheDirs.INSTANCE.isUnavailable()) {
            return
        }

        // read
        val cacheDir = CacheDirs.INSTANCE.ensureItemsDir()
        val item = cacheDir.listFiles()
        val knownSongblockMutable = cacheState.downloadSongblockMap
        val filteredSongblockMutable = HashMap<String, DownloadSongblock>()


        // list nachzufuellender item / id pairs
        val songBlockIDs = HashSet<String>()

        if (cacheState.cacheGroupCacheAhead != null) {

            for (songblock in cacheState.cacheGroupCacheAhead.cacheSongblockMap.values) {

                // The lookup gives the same block on every pass. If the position ID is absent, the
                // threshold falls back to 0 and every cache-ahead block is kept.
                val upcoming = cacheState.cacheGroupCacheAhead.cacheSongblockMap[cacheState.cacheGroupCacheAhead.positionSongBlockId]

                // For example, with the current block at event 1000, a block at 1000 or 1200 is
                // kept and one at 900 is pruned.
                if (songblock.event >= (upcoming?.event ?: 0L)) {
                    songBlockIDs.add(songblock.cacheSongblockId)
                }

            }
        }

        // cache groups
        for (entry in cacheState.cacheGroupSongblockMap.values) {
            for (songblock in entry.cacheSongblockMap.values) {

                // A block is kept if its event is at or after the cutoff for its channel; with no
                // cutoff all are kept.
                val since = cacheState.cutoffMap[songblock.rpChannel.chan]

                // For example, with a cutoff of 5000 for the block's channel, event 4999 is pruned
                // and 5000 is kept.
                if (songblock.event >= (since ?: 0L)) {

                    songBlockIDs.add(songblock.cacheSongblockId)
                }
            }
        }


        // filter
        if (item != null) {
            for (f in item) {
                try {

                    // Each entry in the items directory is named by its songblock ID, which is the
                    // key used in both maps.
                    val songBlockId = f.name

                    // same as new?
                    if (knownSongblockMutable.containsKey(songBlockId) && songBlockIDs.contains(songBlockId)) {

                        // copy it
                        filteredSongblockMutable[songBlockId] = knownSongblockMutable[songBlockId]!!
                        continue
                    }


                    // delete it
                    CacheDirs.INSTANCE.deleteFile(f)
                } catch (ignored: Exception) {

                    // If the helper throws, the entry is still removed through a direct delete.
                    f.delete()
                }

            }
        }

        // fire state change event
        CacheManager.updateDownloadSongblockMap(filteredSongblockMutable)
    }

}
