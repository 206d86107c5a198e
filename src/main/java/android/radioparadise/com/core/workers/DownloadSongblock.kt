package android.radioparadise.com.core.workers

/**
 * A downloaded songblock file and the HTTP status it was fetched with (200 = ok).
 */
data class DownloadSongblock(
    val cacheSongblockId: String,
    val fileStatus: Int
)
