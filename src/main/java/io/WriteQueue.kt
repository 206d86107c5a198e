package io

import java.util.concurrent.Executors

/**
 * Disk writes, run one after another on a single thread in the order they were queued.
 */
object WriteQueue {
    /**
     * A single thread, so a later write never overtakes an earlier one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun enqueue(write: () -> Unit) {
        executor.execute(write)
    }
}
