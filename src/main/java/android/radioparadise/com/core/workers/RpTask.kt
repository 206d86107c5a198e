/*
 * Base for tasks that carry a retry count and can be copied with a different one.
 */
package android.radioparadise.com.core.workers

sealed class RpTask {
    abstract val retries: Int
    abstract fun copy(retries: Int): RpTask
}
