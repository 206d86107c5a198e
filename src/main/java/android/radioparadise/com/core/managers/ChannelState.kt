package android.radioparadise.com.core.managers

import java.util.TreeMap

/** Channels by number, favourites counts by "r<cutoff>", and the favourites cutoff. */
data class ChannelState(
    val channelMap: Map<Int, RpChannel> = TreeMap(),
    val favsCount: Map<String, Int?> = HashMap(),
    val favsCutoff: Int = 5,
    val hasErrored: Boolean = false
) {
    companion object {
        fun createDefault(): ChannelState = ChannelState()
    }
}
