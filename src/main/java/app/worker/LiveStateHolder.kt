package app.worker

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dispatch.DispatcherHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * State holder backed by LiveData, with coroutine support
 */
abstract class LiveStateHolder<S : TriggeredState>(
    state: S,
    override val coroutineContext: CoroutineContext = DispatcherHolder.defaultContext()
) : CoroutineScope {

    /**
     * Executor to run synchronous tasks within a single thread
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * LiveData holding the current state
     */
    val liveState = MutableLiveData<S>()

    // Observer
    private val stateObserver: Observer<S>

    /**
     * setState has to run before observeForever is registered, and the observer is attached later
     * on Main, so onStateChanged may never see the initial state.
     */
    init {
        // Initialize liveState. Must be set by now
        setState(state)

        // Set default observer
        stateObserver = Observer(::onStateChanged)

        /**
         * Attach stateObserver on Main thread
         */
        launch(Dispatchers.Main) {
            // observeForever never removes the observer, so this holder stays subscribed until it
            // is garbage collected.
            liveState.observeForever(stateObserver)
        }
    }

    /**
     * Merges a new state with the current state
     */
    fun mergeState(mergeFunction: (S) -> S): S {
        // On the Main Thread the state is merged directly
        if (Looper.myLooper() === Looper.getMainLooper()) {
            // Create merged state
            val mergedState = mergeFunction(readState())
            // Overwrite state
            liveState.setValue(mergedState)

            return mergedState
        }

        // Used to immediately return the new value
        var newValue: S? = null

        // If not called from Main thread, force execution on Main Thread
        runBlocking(Dispatchers.Main) {
            // Access state from Main Thread
            val mState = readState()
            // Merge the new value
            val mergedState = mergeFunction(mState)
            /// Store the new value so it can be returned
            newValue = mergedState
            // Apply the merged value
            liveState.setValue(mergedState)

        }

        // runBlocking only returns after its block has finished, so newValue has been assigned by
        // this point.
        return newValue!!
    }

    /**
     * Read from liveData
     */
    fun readState(): S {
        // Throws if no state is set; the init block calls setState first, so the value is non-null
        // afterwards.
        if (Looper.myLooper() === Looper.getMainLooper()) return liveState.getValue()!!

        // Used to return the state read on the Main Thread
        var newState: S? = null

        // If not called from Main thread, force execution on Main Thread
        runBlocking(Dispatchers.Main) {
            // Access state from Main Thread
            newState = liveState.getValue()!!
        }

        // Set inside the blocking Main call, which completes before returning.
        return newState!!

    }

    /**
     * Overwrites the state
     */
    fun setState(state: S) {
        // Should be called from Main Thread, where the state will be modified
        if (Looper.myLooper() === Looper.getMainLooper()) {
            // setValue is only valid on the Main thread, which is why both the read and write
            // paths check the looper first.
            liveState.setValue(state)
            return
        }

        // If not called from Main thread, force execution on Main Thread
        runBlocking(Dispatchers.Main) {
            // After runBlocking on Main this call takes the direct branch, so the recursion stops
            // at one level.
            setState(state)
        }
    }

    /**
     * Called when the state changes
     */
    abstract fun onStateChanged(state: S)

    /**
     * Run an action on the background thread
     */
    fun runOnBackground(lambda: () -> Unit) {
        // Background tasks share one thread and run in submission order.
        executor.execute {
            lambda.invoke()
        }
    }
}
