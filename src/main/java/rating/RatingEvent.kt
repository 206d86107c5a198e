package rating

/**
 * The cached data (and so the rating) of this song changed.
 */
class RatingEvent(private val songId: String) {
    /**
     * Empty when the update carried no track id.
     */
    fun songId(): String = songId
}
