/*
 * Song rating task; copy(retries) changes the retry count and keeps songInfo and rating.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.data.SongInfo

data class RpTaskRateSong(
    override val retries: Int = 0,
    val songInfo: SongInfo,
    val rating: String
) : RpTask() {
    override fun copy(retries: Int): RpTaskRateSong = copy(retries, songInfo, rating)
}
