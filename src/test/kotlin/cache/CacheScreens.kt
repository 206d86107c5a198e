package cache

import android.content.Intent
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.core.workers.CacheState
import app.download.CacheDownloadManager
import app.download.PlaybackController
import io.paperdb.Paper
import org.robolectric.Shadows.shadowOf
import testing.endAudioService
import testing.waitFor

/**
 * A new read each call, so conditions polled in waitFor see the latest state.
 */
fun cache(): CacheState = CacheManager.readState()

/** The intent of the service the app asked Android to start last, when it was [service]. */
fun nextStarted(service: Class<*>): Intent? {
    var started: Intent? = null
    waitFor(5000) {
        started = shadowOf(App.instance).nextStartedService
        started?.component?.className == service.name
    }
    // Null if the wait timed out or the last intent taken was for another service.
    return started?.takeIf { it.component?.className == service.name }
}

fun stopDownloads() {
    CacheDownloadManager.stopDownloading()
    // A fixed 300 ms pause so the stop takes hold before the caller goes on.
    waitFor(300) { false }
}

/**
 * Paper keeps the book of the sandbox's first test for all of them: the cache and player states
 * saved by an earlier test are dropped, so the app starts with none.
 */
fun freshCache() {
    // Key names must match those the app saves its states under, or nothing is dropped.
    Paper.book().delete("cacheState")
    Paper.book().delete("playerState")
}

/**
 * The workers' threads outlive a test and wait on the main looper, which the next test resets:
 * downloads stop and each worker's queue runs empty while this test's looper still turns.
 */
fun settle() {
    stopDownloads()
    endAudioService()
    // Downloads stop first so no new work is queued while each worker drains.
    for (worker in listOf<(() -> Unit) -> Unit>(CacheManager::runOnBackground, CacheDownloadManager::runOnBackground, PlaybackController::runOnBackground)) {
        var done = false
        // Runs after every task already queued on that worker, so done means its queue was empty.
        worker { done = true }
        waitFor(30_000) { done }
    }
}
