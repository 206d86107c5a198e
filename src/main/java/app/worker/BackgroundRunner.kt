package app.worker

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks one after another on a single background thread
 */
abstract class BackgroundRunner {
    /**
     * The executor is never shut down here, so its single thread stays alive for as long as this
     * object is reachable.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun execute(lambda: () -> Unit) {
        // Tasks run in submission order on that one thread, so a lambda that blocks delays every
        // later task.
        executor.execute {
            lambda()
        }
    }
}
