package app.errors

/**
 * A cache block download ended before its full length arrived.
 */
class IncompleteDownloadException(message: String) : Exception(message)
