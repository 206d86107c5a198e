package app.worker

import dispatch.DispatcherHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * [TimedStateWorker] use single [TriggeredState].
 */
abstract class TimedStateWorker<S : TriggeredState>(
    initial_state: S,
    override val coroutineContext: CoroutineContext,
): CoroutineScope {

    /**
     * Executor to run synchronous tasks within a single thread
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Context in which the internal state is read and written
     */
    private val mainContext: CoroutineContext = DispatcherHolder.stateContext()

    /**
     * Passing `this` during construction allows a callback to be scheduled before subclass fields
     * have been initialised.
     */
    private val internalStateProperty = TimedStateObservable(
        initial_state,
        this
    )
    private var internal_state : S by internalStateProperty

    /**
     * Reads the current [TriggeredState]
     */
    fun readState() : S {
        // Reads directly only when this scope's context equals the state context; otherwise it
        // blocks until the state context returns the value.
        if (coroutineContext == mainContext) return internal_state

        var newState: S? = null
        runBlocking(mainContext) {
            newState = internal_state
        }

        // The value was set inside runBlocking, which has completed.
        return newState!!

    }

    fun setState(state : S) {
        log("setMediaStatus a")

        // Should be called from Main Thread, where the state will be modified
        if (coroutineContext == mainContext) {
            log("setMediaStatus b")

            // Triggers TimedStateObservable, which launches onStateChanged on callbackContext.
            internal_state = state

            return
        }

        // If not called from Main thread, force execution on Main Thread
        runBlocking(mainContext) {
            log("setMediaStatus d")

            internal_state = state
            // Update local variable
            log("setMediaStatus e")
        }
    }

    /**
     * Same as [setState]; the name the workers use for installing a new state.
     */
    fun updateState(state : S) = setState(state)

    /**
     * Is executed when the [TriggeredState] changes
     */
    abstract fun onStateChanged(oldState: S, newState: S)


    class TimedStateObservable<S : TriggeredState>(
        initialValue: S,
        private val owner: TimedStateWorker<S>
    ) : ObservableProperty<S>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: S, newValue: S) {
            // Notify the owner on the callback context
            owner.launch(DispatcherHolder.callbackContext()) {
                // Runs asynchronously, so a readState() inside the callback may already return a
                // newer state than newValue.
                owner.onStateChanged(oldValue, newValue)
            }
        }
    }

    fun log(msg: String) {
        println("[${Thread.currentThread().name}] $msg")
    }

    /**
     * Runs a task on background thread
     */
    fun runOnBackground(lambda: () -> Unit) {
        executor.execute {
            lambda()
        }
    }

    /**
     * maxAge is in milliseconds because it is compared with currentTimeMillis.
     */
    fun isRecent(maxAge : Int = 500) : Boolean {
        val lastState = readState()

        val timestamp = lastState.timestamp

        val currentTime = System.currentTimeMillis()

        // A timestamp in the future is treated as not recent.
        if(currentTime < timestamp) return false

        // Inclusive bound: with timestamp 1000 and maxAge 500, times 1000 through 1500 count as
        // recent and 1501 does not.
        return currentTime <= (timestamp + maxAge)
    }
}
