/*
 * A sealed load state in which Idle, Loading and Done carry nothing, while Failure wraps an Error.
 */
package android.radioparadise.com.core.arch

sealed class Asink<out T> {
    class Idle<out T>: Asink<T>()
    class Loading<out T>: Asink<T>()
    class Done<out T>: Asink<T>()
    data class Failure<out T>(val error: Error): Asink<T>() {
        override fun toString(): String = "Error(error=$error)"
    }
}
