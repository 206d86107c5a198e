/*
 * Worker state whose defaults record the creation time and a random UUID trigger.
 */
package app.download

import app.worker.TriggeredState
import java.util.UUID

data class SongDataWorkerState(
    override val timestamp: Long = System.currentTimeMillis(),
    override val trigger: String = UUID.randomUUID().toString()
): TriggeredState()
