/*
 * Holds one process-wide download thread pool, sized by the concurrency of the config passed to
 * the first start call.
 */
package download

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's download pool, started once with the settings App gives it.
 */
class Downloader private constructor() {
    var config: DownloaderConfig? = null
        private set
    private var pool: ExecutorService? = null

    /**
     * Synchronized so that two concurrent first starts cannot both create a pool.
     */
    @Synchronized
    fun start(config: DownloaderConfig) {
        // Later starts are ignored, so config stays the first one passed.
        if (pool != null) return
        this.config = config
        pool = Executors.newFixedThreadPool(config.concurrency)
    }

    companion object {
        private val downloader = Downloader()

        @JvmStatic
        fun getInstance(): Downloader = downloader
    }
}
