package android.radioparadise.com.core.workers

internal class SetCacheSettings(
    private val bufferAheadPosition: Int,
    private val audioQualityWifi: Int,
    private val audioQualityCell: Int,
    private val dataUsage: Int
) : (CacheState) -> CacheState {
    /**
     * Reducer that sets the buffer-ahead position, both audio qualities and the data usage;
     * timeWindowStart 1 with timeWindowEnd 0 gives a window whose end is before its start.
     */
    override fun invoke(it: CacheState): CacheState {
        return it.copy(
            cacheSettings = it.cacheSettings.copy(
                buffering_ahead_seekbar_position = bufferAheadPosition,
                audio_quality_wifi = audioQualityWifi,
                audio_quality_cell = audioQualityCell,
                data_usage = dataUsage,
                timeWindowStart = 1,
                timeWindowEnd = 0
            )
        )
    }
}
