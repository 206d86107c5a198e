/*
 * Immutable connectivity snapshot: defaults mean disconnected and unmetered, and each constructed
 * instance gets the current time and a random trigger.
 */
package app.download

import android.radioparadise.com.core.workers.CacheSettings
import app.worker.TriggeredState
import java.util.UUID

data class NetworkState(
    override val timestamp: Long = System.currentTimeMillis(),
    override val trigger: String = UUID.randomUUID().toString(),
    val cacheSettings: CacheSettings = CacheSettings(),
    val isConnected: Boolean = false,
    val isMobile: Boolean = false
) : TriggeredState()
