package offline

import android.radioparadise.com.core.managers.RpChannel
import ids.GroupIds

/**
 * An automatic download's key is the id of the offline group it fills.
 */
object DownloadKeys {
    /**
     * The same string as GroupIds, so a download key equals its group id.
     */
    fun keyOf(rpChannel: RpChannel, bitrate: Int): String = GroupIds.forChannel(rpChannel, bitrate)
}
