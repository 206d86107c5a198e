package songblock

import android.radioparadise.com.core.managers.ChannelManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

/**
 * Lists the channels as playable media items under the browse root "/"; the media id is the
 * channel number.
 */
class SongblockLoader {
    fun load(parentId: String): List<MediaBrowserCompat.MediaItem> {
        // Only the root has children; any other parent id lists nothing.
        if (parentId != "/") return emptyList()
        // Items follow the order of the channel map's values.
        return ChannelManager.currentState().channelMap.values.map { channel ->
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(channel.chan.toString())
                .setTitle(channel.title)
                .build()
            // Playable rather than browsable, so a client starts the channel instead of opening
            // it.
            MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }
    }
}
