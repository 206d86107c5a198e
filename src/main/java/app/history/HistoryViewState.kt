package app.history

import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.ui.frag.history.HistoryData
import app.worker.TriggeredState
import java.util.LinkedList
import java.util.UUID

/**
 * Holds one snapshot of the history screen: its entries, whether more can load, and whether they
 * came from the offline store. trigger defaults to a fresh UUID per instance, which lets stale
 * work be detected.
 */
data class HistoryViewState(
    override val timestamp: Long = 0,
    override val trigger: String = UUID.randomUUID().toString(),
    val asynk: Asink<Unit>,
    val historyList: LinkedList<HistoryData> = LinkedList(),
    val hasMore: Boolean = false,
    val offline:Boolean = true
) : TriggeredState() {
    companion object{
        fun empty() = HistoryViewState(asynk = Asink.Loading())
    }
}
