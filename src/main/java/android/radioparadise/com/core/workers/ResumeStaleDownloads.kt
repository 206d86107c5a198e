/*
 * Enqueues again each automatic offline download whose channel can still be found, asking only for
 * the minutes its existing cache group does not yet cover. Cache downloads are started once if
 * anything was enqueued. Any exception is sent to Sentry and not rethrown.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.managers.ChannelManager
import io.sentry.Sentry

object ResumeStaleDownloads : () -> Unit {
    override fun invoke() {
        try {
            val cacheState = CacheManager.instance.readState()
            var enqueued = false
            cacheState.safeAutomaticOfflineDownloadMap.values.forEach { download ->
                val channel = ChannelManager.instance.findChannelById(download.channel.chan)
                    ?: return@forEach
                val existingCacheGroup = cacheState.cacheGroupSongblockMap[download.key]
                // Only request the minutes not already covered by the existing cache group
                var enqueuedDuration = download.durationAsMinutes
                if (existingCacheGroup != null) {
                    // Milliseconds become whole minutes by integer division. For example, 930000
                    // ms gives 930 s and then 15 minutes, so a 60-minute download enqueues 45.
                    val remainingSeconds = existingCacheGroup.lengthRemainingOrDownloadableMillis / 1000
                    val remainingMinutes = (remainingSeconds / 60).toInt()
                    enqueuedDuration -= remainingMinutes
                }
                // When the group already covers the whole duration, the result is zero or less and
                // nothing is enqueued for it.
                if (enqueuedDuration > 0) {
                    CacheManager.instance.enqueueBlock(
                        enqueuedDuration,
                        download.channel,
                        download.bitrate,
                        true
                    )
                    enqueued = true
                }
            }
            if (enqueued) {
                // Cache downloads are started once, and only if at least one block was enqueued.
                CacheManager.instance.startCacheDownloads()
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }
}
