package store

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * Holds one state value. Every change is stored, published through LiveData and then handed to
 * onStateChanged and onChanged, in that order and one change at a time.
 */
abstract class StateStore<T : Any>(initial: T) : CoroutineScope {

    /**
     * With SupervisorJob, one failing runAsync block does not cancel the others.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    @Volatile
    private var current: T = initial
    private val lock = Any()
    /**
     * Used by dispatch only; state changes go through the lock instead.
     */
    private val serial = Executors.newSingleThreadExecutor()
    private val live = MutableLiveData(initial)

    val stateLiveData: LiveData<T> get() = live
    val state: T get() = current

    fun currentState(): T = current
    fun readState(): T = current
    fun state(): T = current
    fun liveData(): LiveData<T> = live

    fun setState(s: T) {
        // The lock keeps the store, publish and callbacks of one change together, so changes never
        // interleave.
        synchronized(lock) {
            current = s
            publish(s)
        }
    }

    /** Applies f to the current state and returns the new state. */
    fun updateState(f: (T) -> T): T {
        synchronized(lock) {
            // f runs under the lock and sees the latest state, but a slow f holds up every other
            // change.
            val s = f(current)
            current = s
            publish(s)
            return s
        }
    }

    fun reduce(f: (T) -> T): T = updateState(f)

    /** Runs block on this store's own thread, after every block dispatched before it. */
    fun dispatch(block: () -> Unit) {
        serial.execute(block)
    }

    fun runAsync(block: suspend CoroutineScope.() -> Unit) = launch(block = block)

    private fun publish(s: T) {
        // Off the main thread postValue is used, and observers may then see only the last of
        // several quick changes.
        if (Looper.myLooper() == Looper.getMainLooper()) live.value = s else live.postValue(s)
        // Callbacks run on the thread that made the change.
        onStateChanged(s)
        onChanged(s)
    }

    open fun onStateChanged(state: T) {}

    open fun onChanged(state: T) {}
}
