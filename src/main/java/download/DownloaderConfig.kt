/*
 * Immutable download settings made through Builder, which defaults to one thread and no retries
 * and keeps only the application context.
 */
package download

import android.content.Context

class DownloaderConfig private constructor(val context: Context, val concurrency: Int, val retries: Int) {

    class Builder(private val context: Context) {
        private var concurrency = 1
        private var retries = 0

        fun setConcurrency(concurrency: Int) = apply { this.concurrency = concurrency }

        fun setRetries(retries: Int) = apply { this.retries = retries }

        fun build() = DownloaderConfig(context.applicationContext, concurrency, retries)
    }
}
