package migration

import io.paperdb.Paper

/**
 * Brings the stored data up to the current layout, once per layout version.
 */
object Migrations {
    private const val VERSION = 1

    fun run() {
        val book = Paper.book()
        // A store that was never stamped reads as version 0.
        val from = book.read("dataVersion", 0) ?: 0
        // Stores written before versioning hold no entry that the current layout reads
        // differently, so reaching VERSION only needs the stamp.
        if (from < VERSION) {
            // Written only when behind, so later runs do nothing.
            book.write("dataVersion", VERSION)
        }
    }
}
