package app.http

import android.content.Context
import app.util2.UserAgent
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens plain HTTP(S) connections for file downloads, carrying the app's user agent.
 */
object HttpConnector {

    /**
     * Returns the unconnected connection, or null when the URL is not an HTTP one; the caller sets
     * timeouts and method and connects.
     */
    @Suppress("UNUSED_PARAMETER")
    fun open(context: Context, url: String): HttpURLConnection? {
        // openConnection does not connect; a scheme such as file gives another connection type and
        // so null.
        val connection = URL(url).openConnection() as? HttpURLConnection ?: return null
        connection.setRequestProperty("User-Agent", UserAgent.getUrlConnectionUserAgent())
        return connection
    }
}
