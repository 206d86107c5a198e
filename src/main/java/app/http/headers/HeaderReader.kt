package app.http.headers

import okhttp3.Headers
import okio.BufferedSource

class HeaderReader(private val source: BufferedSource) {
    // remaining length budget for all header lines
    private var headerLimit = 262144L

    fun readHeaders(): Headers {
        // parse the result headers until the first blank line
        val headers = Headers.Builder()

        while (true) {
            val line = readLine()
            // An empty line ends the header block.
            if (line.isEmpty()) {
                break
            }
            headers.add(line)
        }

        return headers.build()
    }

    fun readLine(): String {
        return source.readUtf8LineStrict(headerLimit).also {
            headerLimit -= it.length.toLong()
        }
    }

    companion object
}
