package android.radioparadise.com.core.workers

internal class SetCacheSettings(
    private val bufferAhead: Int,
    private val bufferBehind: Int,
    private val downloadAhead: Int,
    private val downloadBehind: Int
) : (CacheState) -> CacheState {
    /**
     * Reducer that sets all four buffer and download durations; timeWindowStart 1 with
     * timeWindowEnd 0 gives a window whose end is before its start.
     */
    override fun invoke(it: CacheState): CacheState {
        return it.copy(
            cacheSettings = it.cacheSettings.copy(
                buffering_ahead_seekbar_position = bufferAhead,
                audio_quality_wifi = bufferBehind,
                audio_quality_cell = downloadAhead,
                data_usage = downloadBehind,
                timeWindowStart = 1,
                timeWindowEnd = 0
            )
        )
    }
}
