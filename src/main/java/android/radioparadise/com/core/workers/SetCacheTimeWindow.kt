/*
 * Reducer that sets both audio qualities, the buffer-ahead position and the data usage, and opens
 * a time window starting at windowStart.
 */
package android.radioparadise.com.core.workers

internal class SetCacheTimeWindow(
    private val windowStart: Long,
    private val audioQualityWifi: Int,
    private val audioQualityCell: Int,
    private val bufferAheadPosition: Int,
    private val dataUsage: Int
) : (CacheState) -> CacheState {
    override fun invoke(it: CacheState): CacheState {
        // The window end is the start plus 3,600,000: a start of 1,000 gives an end of 3,601,000,
        // one hour later if the times are milliseconds.
        return it.copy(
            cacheSettings = it.cacheSettings.copy(
                audio_quality_wifi = audioQualityWifi,
                audio_quality_cell = audioQualityCell,
                timeWindowStart = windowStart,
                timeWindowEnd = windowStart + 60 * 60 * 1000,
                buffering_ahead_seekbar_position = bufferAheadPosition,
                data_usage = dataUsage
            )
        )
    }
}
