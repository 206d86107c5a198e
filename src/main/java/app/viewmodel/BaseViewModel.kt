package app.viewmodel

import android.os.Handler
import android.os.Looper
import android.radioparadise.com.core.arch.Asink
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.worker.TriggeredState
import java.util.concurrent.Executors

/**
 * View model holding one immutable state. Updates are applied one at a time and published through
 * LiveData on the main thread, newest last; background work runs in order on one worker thread.
 */
open class BaseViewModel<S : Any>(initial: S) : ViewModel() {
    /**
     * Guards current and version together, so each state comes with its own stamp.
     */
    private val lock = Any()
    private var current: S = initial
    private var version = 0L
    private val liveState = MutableLiveData(initial)

    val currentState: S
        get() = synchronized(lock) { current }

    fun currentState(): S = currentState

    fun getState(): S = currentState

    fun state(): LiveData<S> = liveState

    fun states(): LiveData<S> = liveState

    /**
     * Replaces the state with reducer(state) and returns the new state. Observers get it at once on
     * the main thread, or through the main thread's queue from elsewhere; a state replaced before
     * delivery is skipped.
     */
    fun updateState(reducer: (S) -> S): S {
        val next: S
        val stamp: Long
        synchronized(lock) {
            // The reducer runs under the lock, so concurrent updates each see the previous result;
            // readers of currentState wait while it runs.
            next = reducer(current)
            current = next
            // Each update takes the next stamp; a queued delivery compares against it.
            stamp = ++version
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the value is set at once, so observers have it before updateState
            // returns.
            liveState.value = next
        } else {
            mainHandler.post {
                // Only the newest state is delivered: two background updates stamped 5 and 6
                // before the queue runs set only 6.
                if (stamp == synchronized(lock) { version }) liveState.value = next
            }
        }
        return next
    }

    fun setState(reducer: (S) -> S) {
        updateState(reducer)
    }

    fun setState(newState: S) {
        updateState { newState }
    }

    /** True while the state's asink is Loading. */
    fun isBusy(): Boolean = (currentState as? AsinkState)?.asink is Asink.Loading

    /** True if [trigger] is the trigger of the current state, i.e. no newer request replaced it. */
    fun isCurrentTrigger(trigger: String): Boolean = (currentState as? TriggeredState)?.trigger == trigger

    /** Runs [block] on the worker thread, after the blocks handed over before it. */
    fun perform(block: () -> Unit) {
        worker.execute(block)
    }

    fun post(block: () -> Unit) = perform(block)

    private companion object {
        // One daemon thread shared by every view model, so a slow block in one delays the blocks
        // of all the others.
        val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "viewmodel-worker").apply { isDaemon = true } }
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
