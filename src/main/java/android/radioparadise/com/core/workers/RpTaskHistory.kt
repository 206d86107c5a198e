/*
 * History event task; copy(retries) replaces only the retry count, keeping song_id, event, chan
 * and time.
 */
package android.radioparadise.com.core.workers

data class RpTaskHistory(
    override val retries: Int = 0,
    val song_id: String,
    val event: Long,
    val chan: Int,
    val time: Long
) : RpTask() {
    override fun copy(retries: Int): RpTaskHistory = copy(retries, song_id, event, chan, time)
}
