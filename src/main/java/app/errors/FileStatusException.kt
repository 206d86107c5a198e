package app.errors

/**
 * A cache block download answered with a status that is neither 200 nor 404.
 */
class FileStatusException(message: String) : Exception(message)
