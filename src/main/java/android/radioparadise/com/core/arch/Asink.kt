package android.radioparadise.com.core.arch

/**
 * Load state: idle, loading, done, or failed with the Error that caused it.
 */
sealed class Asink {
    class Idle: Asink()
    class Loading: Asink()
    class Done: Asink()
    data class Failure(val error: Error): Asink() {
        override fun toString(): String = "Error(error=$error)"
    }
}
