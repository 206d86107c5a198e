package media

import android.radioparadise.com.core.api.response.SongData
import store.RatingColors

/**
 * What the rating button and text show for a song: the colour of the user's rating and the rating
 * itself, or nothing while the song is unrated or unknown.
 */
object RatingDisplayFactory {
    class RatingDisplay(private val color: Int, private val text: CharSequence) {
        fun color(): Int = color
        fun text(): CharSequence = text
    }

    fun fromSongData(songData: SongData?): RatingDisplay {
        val rating = songData?.user_rating ?: ""
        // Blank, non-numeric, zero or negative ratings count as unrated. So " 7" shows "7", while
        // "0" shows no text.
        val rated = (rating.trim().toIntOrNull() ?: 0) > 0
        // RatingColors also trims, so colour and text agree.
        return RatingDisplay(RatingColors.forRating(rating).color, if (rated) rating.trim() else "")
    }
}
