package app.http.headers

import X5.u
import l6.e_2

class HeaderReader(private val source: e_2) {
    // remaining length budget for all header lines
    private var headerLimit = 262144L

    fun readHeaders(): u {
        // parse the result headers until the first blank line
        val headers = u.a_2()

        while (true) {
            val line = readLine()
            // An empty line ends the header block.
            if (line.isEmpty()) {
                break
            }
            headers.c(line)
        }

        return headers.e()
    }

    fun readLine(): String {
        return source.D(headerLimit).also {
            headerLimit -= it.length.toLong()
        }
    }

    companion object
}
