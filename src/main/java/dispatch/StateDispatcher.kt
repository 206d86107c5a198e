package dispatch

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs state writes off the main thread, one at a time and in the order they were posted.
 */
object StateDispatcher {
    /**
     * One thread: if a task throws, the executor starts a new thread and later tasks still run.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun post(task: () -> Unit) {
        executor.execute(task)
    }
}
