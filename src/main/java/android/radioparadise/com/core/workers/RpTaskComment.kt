/*
 * Queued comment on a song; copy(retries) replaces only the retry count and keeps songInfo and
 * comment.
 */
package android.radioparadise.com.core.workers

import android.radioparadise.com.core.data.SongInfo

data class RpTaskComment(
    override val retries: Int = 0,
    val songInfo: SongInfo,
    val comment: String
) : RpTask() {
    override fun copy(retries: Int): RpTaskComment = copy(retries, songInfo, comment)
}
