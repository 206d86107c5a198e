package android.radioparadise.com.core.workers

/**
 * Downloaded lengths (ms) and percentages of the offline groups and of the cache-ahead group.
 */
data class CacheSummary(
    val groupsAvailable: Long = 0L,
    val groupsPercent: Int = 0,
    val groupsComplete: Boolean = true,
    val cacheAheadAvailable: Long = 0L,
    val cacheAheadPercent: Int = 0,
    val cacheAheadComplete: Boolean = true,
    val groupsMissingSongs: Int = 0,
    val missingSongs: Int = 0
)
