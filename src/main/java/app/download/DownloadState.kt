/*
 * Holds an immutable snapshot of whether a download is running and which flag started it. Each
 * instance gets its own timestamp and random trigger, so two states with the same download fields
 * still compare unequal as data classes.
 */
package app.download

import app.worker.TriggeredState
import java.util.UUID

/**
 * The timestamp and trigger defaults are evaluated per construction, so callers that omit them, as
 * createEmpty does, still get fresh values.
 */
data class DownloadState(
    override val timestamp: Long = System.currentTimeMillis(),
    override val trigger: String = UUID.randomUUID().toString(),
    val downloading : Boolean,
    val downloadFlag: String?
): TriggeredState() {

    companion object Factory {
        /**
         * Passes an explicit current time and new UUID, which matches what the defaults would
         * produce.
         */
        private fun create(
            downloading: Boolean,
            downloadFlag: String?
        ): DownloadState {
            return DownloadState(
                System.currentTimeMillis(),
                UUID.randomUUID().toString(),
                downloading,
                downloadFlag
            )
        }

        /**
         * Gives the same download fields as createNotDownloading: not downloading, with a null
         * flag.
         */
        fun createEmpty(): DownloadState {
            return DownloadState(
                downloading = false,
                downloadFlag = null,
            )
        }

        /**
         * Only this factory sets downloading to true, and it takes a non-null flag, so a
         * downloading state built here always carries a flag.
         */
        fun createDownloading(
            downloadFlag: String
        ): DownloadState {
            return create(
                downloading = true,
                downloadFlag = downloadFlag
            )
        }

        fun createNotDownloading(): DownloadState {
            return create(
                downloading = false,
                downloadFlag = null
            )
        }
    }
}
