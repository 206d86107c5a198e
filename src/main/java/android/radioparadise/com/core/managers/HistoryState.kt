package android.radioparadise.com.core.managers

import android.radioparadise.com.ui.frag.history.HistoryData

/**
 * Songs played on this device, newest first.
 */
data class HistoryState(val offlineHistoryList: List<HistoryData> = emptyList())
