package app.dispatch

import android.os.Handler
import android.os.Looper

/**
 * Runs actions on the main thread.
 */
object ActionDispatcher {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * instance is the same object, so both call forms share one handler.
     */
    val instance get() = this

    fun post(action: () -> Unit) {
        handler.post(action)
    }
}
