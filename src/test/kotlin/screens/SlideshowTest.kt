package screens

import android.radioparadise.com.core.slideshow.SlideCacheManager
import app.util2.CacheDirs
import app.util2.Hashes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import server.ApiServer
import testing.AppTestRunner
import testing.ScreenFixtures.freshSlideCache
import testing.startApp
import testing.waitFor
import java.io.File

/** The slideshow cache: api/generic_images, the slide files, and nextSlide cycling through them. */
@RunWith(AppTestRunner::class)
class SlideshowTest {
    private val server get() = ApiServer.shared

    @Test fun slidesDownloadAndCycle() {
        // The app's start finds the slide cache stale and fetches it.
        freshSlideCache()
        startApp()
        // Each slide URL is built from a song key on the server, and each file is named by the
        // SHA-1 hex of its URL.
        val urls = server.songs.keys.map { server.baseUrl + "img/lg/s$it.jpg" }
        val files = urls.map { Hashes.sha1Hex(it) }.toSet()
        val dir = CacheDirs.INSTANCE.gslideFile()
        // Waits until the directory holds exactly these files, with none extra and none missing.
        assertTrue(waitFor { dir.list()?.toSet() == files && SlideCacheManager.nextSlide() != null })

        // Two full rounds: the first has each URL once, and the second repeats the first in the
        // same order.
        val cycle = List(urls.size * 2) { SlideCacheManager.nextSlide()!! }
        assertEquals(urls.toSet(), cycle.take(urls.size).map { it.url }.toSet())
        assertEquals(cycle.take(urls.size).map { it.url }, cycle.drop(urls.size).map { it.url })
        val jpeg = File(cycle[0].path!!).readBytes()
        // A JPEG file starts with the bytes FF D8.
        assertTrue(jpeg.size > 100 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())

        // The next start of the app finds the kept set fresh: no new fetch, the same slides.
        val fetches = server.requests.count { it.startsWith("GET /api/generic_images") }
        SlideCacheManager.reload()
        assertEquals(urls.toSet(), List(urls.size) { SlideCacheManager.nextSlide()!!.url }.toSet())
        // Leaves 500 ms for a fetch to happen, if the reload were going to start one.
        waitFor(500) { false }
        assertEquals(fetches, server.requests.count { it.startsWith("GET /api/generic_images") })

        // The daily refresh finds every slide cached: the set and its files stay.
        SlideCacheManager.startDownloads()
        assertTrue(waitFor { server.requests.count { it.startsWith("GET /api/generic_images") } == fetches + 1 })
        // This is false only if the file set never differed during the whole 2 s.
        assertFalse(waitFor(2000) { dir.list()?.toSet() != files })
        assertEquals(urls.toSet(), List(urls.size) { SlideCacheManager.nextSlide()!!.url }.toSet())
    }
}
