package android.radioparadise.com.core.slideshow

/**
 * Metadata about the cached slideshow set.
 */
data class SlideCacheState(
    val timestamp: Long,
    val list: List<Slide>
) {
    companion object {
        /**
         * A zero timestamp always counts as older than a day, so an empty cache triggers a
         * refresh.
         */
        fun empty(): SlideCacheState = SlideCacheState(0L, ArrayList())
    }
}
