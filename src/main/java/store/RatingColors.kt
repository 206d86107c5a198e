package store

/**
 * Colour of a user rating ("" or "0" for unrated, else "1" to "10"): grey when unrated, then red,
 * amber, light green and green as the rating rises.
 */
object RatingColors {
    class RatingColor(val color: Int)

    private val unrated = RatingColor(0xFF9E9E9E.toInt())
    private val low = RatingColor(0xFFE53935.toInt())
    private val middle = RatingColor(0xFFFFB300.toInt())
    private val good = RatingColor(0xFF9CCC65.toInt())
    private val best = RatingColor(0xFF43A047.toInt())

    fun forRating(rating: String?): RatingColor {
        /**
         * Null, blank or non-numeric ratings count as 0.
         */
        val value = rating?.trim()?.toIntOrNull() ?: 0
        /**
         * Bands: 1 to 3 red, 4 to 6 amber, 7 and 8 light green, 9 and above green, and 0 or below
         * grey.
         */
        return when {
            value <= 0 -> unrated
            value <= 3 -> low
            value <= 6 -> middle
            value <= 8 -> good
            else -> best
        }
    }
}
