/*
 * Carries only a creation timestamp and a random trigger string.
 */
package app.download

import app.worker.TriggeredState
import java.util.UUID

data class ServiceState(
    override val timestamp: Long = System.currentTimeMillis(),
    override val trigger: String = UUID.randomUUID().toString()
) : TriggeredState()
