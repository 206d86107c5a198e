/*
 * Downloads, caches and rotates slideshow images. startDownloads runs downloadMissing on a new
 * thread, which fetches the image list, keeps slides already in slideMap, downloads the others,
 * and then hands the new map to replaceCache. replaceCache swaps in that map, stamps and persists
 * the state with Paper, and deletes files whose names are not keys in the map. reload restores the
 * saved state and starts a refresh when its timestamp is more than a day off. slideMap, cacheState
 * and currentIndex are shared across threads, and the @Synchronized methods lock on this object.
 */
package android.radioparadise.com.core.slideshow

import android.text.format.DateUtils
import app.api.ApiClient
import app.download.NetworkStateHolder
import io.paperdb.Paper
import kotlinx.coroutines.runBlocking
import network.ApiResult
import result.await
import app.util2.CacheDirs
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles slide download, caching, and rotation.
 */
object SlideCacheManager {
    private var slideMap: MutableMap<String, Slide> = HashMap()
    private var cacheState: SlideCacheState = SlideCacheState.empty()
    private var currentIndex = 0
    private val downloading = AtomicBoolean(false)

    @Synchronized
    fun startDownloads() {
        // The flag is cleared only in downloadMissing's finally block, so this call returns early
        // while a run is in progress; a new run can start once that one ends, even after an early
        // return.
        if (downloading.get()) {
            return
        }
        downloading.set(true)
        Thread { downloadMissing() }.start()
    }

    private fun downloadMissing() {
        try {
            // A failed fetch ends the run with the cache and slideMap unchanged.
            val list = fetchGenericImages() ?: return
            val tempCache = HashMap<String, Slide>()
            CacheDirs.INSTANCE.ensureGslideDir()
            // Slides that are already cached are not downloaded again but kept in tempCache, so
            // their files stay.
            for (entry in list) {
                // When data use stops being allowed partway through, the run returns before
                // replaceCache, so the current cache is kept and files already written stay on
                // disk.
                if (!NetworkStateHolder.isDataAllowed()) {
                    return
                }
                val slide = Slide.fromString(entry)
                if (isCached(slide)) {
                    tempCache[slide.urlhash!!] = slide
                    continue
                }
                download(slide, tempCache)
            }
            replaceCache(tempCache)
        } finally {
            downloading.set(false)
        }
    }

    /**
     * Streams the slide's URL into the file at slide.path. The slide goes into tempCache only
     * after the whole body is written, so on any exception it is left out and replaceCache drops
     * it.
     */
    private fun download(slide: Slide, tempCache: MutableMap<String, Slide>) {
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(slide.url)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.doOutput = false
            urlConnection.doInput = true
            urlConnection.connect()

            val file = File(slide.path)
            val fileOutput = FileOutputStream(file)
            val inputStream = urlConnection.inputStream
            val buffer = ByteArray(1024)
            var count = inputStream.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            while (count > 0) {
                fileOutput.write(buffer, 0, count)
                count = inputStream.read(buffer)
            }
            fileOutput.close()
            tempCache[slide.urlhash!!] = slide
        } catch (exc: Exception) {
            exc.printStackTrace()
        } finally {
            try {
                urlConnection!!.disconnect()
            } catch (exc: Exception) {
                // Failures while disconnecting are ignored
            }
        }
    }

    @Synchronized
    fun replaceCache(tempCache: MutableMap<String, Slide>) {
        // currentIndex is not reset here; nextSlide wraps it if the new list is shorter.
        slideMap = tempCache
        val stateList = ArrayList(slideMap.values)
        val nowDate = System.currentTimeMillis()
        cacheState = SlideCacheState(nowDate, stateList)
        // persist runs before deleteStaleFiles, and deleteStaleFiles reads the new slideMap, so
        // files of slides missing from tempCache are removed.
        persist()
        deleteStaleFiles()
    }

    @Synchronized
    fun isCached(slide: Slide): Boolean {
        // A slide whose urlhash is null never counts as cached.
        return slide.urlhash?.let(slideMap::containsKey) ?: false
    }

    @Synchronized
    fun nextSlide(): Slide? {
        val list = cacheState.list
        val n = list.size
        if (n == 0) return null
        // Round-robin: with 3 slides the calls return indices 0, 1, 2, 0 and so on.
        if (currentIndex >= n) {
            currentIndex = 0
        }
        val result = list[currentIndex]
        currentIndex += 1
        return result
    }

    fun fetchGenericImages(): List<String>? {
        // runBlocking blocks the calling thread until the API call completes; here that is the
        // download thread.
        val result = runBlocking {
            val call = ApiClient.instance.getApi().genericImages()
            await(call)
        }
        return when (result) {
            is ApiResult.Success -> OfflineSlideList.fromResponse(result.data).largeImageList
            else -> null
        }
    }

    /** Load cache from disk and kick off refresh logic. */
    fun reload() {
        restore()
        scheduleRefreshIfStale()
    }

    @Synchronized
    fun persist() {
        Paper.book().write("genericImages", cacheState)
    }

    @Synchronized
    fun deleteStaleFiles() {
        val dir = CacheDirs.INSTANCE.ensureGslideDir()!!
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                // Only regular files whose names are not urlhash keys in slideMap are deleted.
                if (!slideMap.containsKey(file.name) && file.isFile) {
                    try {
                        file.delete()
                    } catch (exc: Exception) {
                        exc.printStackTrace()
                    }
                }
            }
        }
    }

    @Synchronized
    fun scheduleRefreshIfStale() {
        if (CacheDirs.INSTANCE.isMissing() || CacheDirs.INSTANCE.isReadOnly()) {
            return
        }
        val nowDate = System.currentTimeMillis()
        val day = DateUtils.DAY_IN_MILLIS
        // Refresh when the cache is more than a day old or dated more than a day ahead
        if (cacheState.timestamp < nowDate - day || cacheState.timestamp > nowDate + day) {
            if (NetworkStateHolder.isDataAllowed()) {
                startDownloads()
            }
        }
    }

    @Synchronized
    fun restore() {
        cacheState = try {
            // A missing key returns the empty default, and a read that throws also falls back to
            // the empty state.
            Paper.book().read("genericImages", SlideCacheState.empty())!!
        } catch (e: Exception) {
            SlideCacheState.empty()
        }
    }

}
