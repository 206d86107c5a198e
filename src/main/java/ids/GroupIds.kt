package ids

import android.radioparadise.com.core.managers.RpChannel

/**
 * Id of the offline group of a channel and bitrate, e.g. "001_03"; never "cache-ahead".
 */
object GroupIds {
    fun forChannel(channel: RpChannel, bitrate: Int): String {
        // Zero-padded, e.g. channel 1 at bitrate 3 gives "001_03"; wider numbers keep all their
        // digits.
        return String.format("%03d", channel.chan) + "_" + String.format("%02d", bitrate)
    }
}
