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
 * Abstract Media Worker with Triggers
 */
abstract class MediaWorker<S : TriggeredState>(
    initial_state: S,
    override val coroutineContext: CoroutineContext = DispatcherHolder.defaultContext()
) : CoroutineScope {
    /**
     * Executor to run synchronous tasks within a single thread
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Context in which the internal state is read and written
     */
    private val mainContext: CoroutineContext = DispatcherHolder.stateContext()

    private val internalStateProperty = StateObservable(initial_state, this)
    private var internal_state: S by internalStateProperty

    /**
     * Merges a new state with the current state
     */
    fun mergeState(mergeFunction: (S) -> S): S {
        // Should be called from Main Thread
        if (coroutineContext === mainContext) {
            // Create modified state
            val mergedState = mergeFunction(internal_state)
            // Assigning through the delegate fires afterChange, which launches onStateChanged
            // asynchronously rather than running it inline.
            internal_state = mergedState

            return mergedState

        }
        // runBlocking cannot return a value through this path, so the result is captured in
        // newValue.
        var newValue: S? = null

        // If not called from Main thread, force execution on Main Thread
        runBlocking(mainContext) {
            // Create modified state
            val mState = internal_state
            val mergedState = mergeFunction(mState)
            newValue = mergedState

            internal_state = mergedState
        }
        // runBlocking has completed by now, so newValue holds the merged state.
        return newValue!!
    }

    /**
     *  Reads MediaState from MainThread
     *  Should be called from Main thread.
     */
    fun readState(): S {
        // The fast path depends on the scope's own context being the same object as
        // stateContext(); when it is not, a state-context caller still goes through runBlocking.
        if (coroutineContext == mainContext) return internal_state

        var newState: S? = null
        runBlocking(mainContext) {
            newState = internal_state
        }

        // Assigned inside runBlocking before it returns, and internal_state itself is non-null.
        return newState!!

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
     * Checks if the last state has the passed trigger
     */
    fun hasTrigger(passedTrigger: String): Boolean {
        val lastState = readState()
        return passedTrigger.contentEquals(lastState.trigger)
    }

    fun setState(state: S) {
        log("setMediaStatus a")

        // Should be called from Main Thread, where the state will be modified
        if (coroutineContext == mainContext) {
            log("setMediaStatus b")

            // Every assignment notifies onStateChanged, even when the new state equals the old
            // one.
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
    fun updateState(state: S) = setState(state)

    /**
     * Prefixes the message with the thread name so it is clear which branch of setState ran on
     * which thread.
     */
    fun log(msg: String) {
        println("[${Thread.currentThread().name}] $msg")
    }

    /**
     * Called after the internal state has changed
     */
    open fun onStateChanged(oldState: S, newState: S) {}

    /**
     * Observable delegate that notifies the owner of state changes
     */
    class StateObservable<S : TriggeredState>(
        initialValue: S,
        private val owner: MediaWorker<S>
    ) : ObservableProperty<S>(initialValue) {
        /**
         * afterChange runs on the thread that made the assignment; the callback is moved to
         * callbackContext so that slow listeners do not block state updates.
         */
        override fun afterChange(property: KProperty<*>, oldValue: S, newValue: S) {
            // Notify the owner on the callback context
            owner.launch(DispatcherHolder.callbackContext()) {
                // oldValue and newValue are captured when the assignment happens, so each launched
                // callback receives its own pair even if further changes have landed since.
                owner.onStateChanged(oldValue, newValue)
            }
        }
    }

}
