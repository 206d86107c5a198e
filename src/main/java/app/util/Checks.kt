package app.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Helpers that fail with an [IllegalStateException].
 */
object Checks {

    private val cache = ConcurrentHashMap<Any, Any>()

    /**
     * Returning Nothing lets a call stand where any type is expected, such as after ?:.
     */
    fun fail(message: String = "should not be called"): Nothing = throw IllegalStateException(message)
}
