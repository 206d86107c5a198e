package app.viewmodel

import app.worker.TriggeredState

/**
 * A [BaseViewModel] whose state carries a trigger, so a result can be checked against the request
 * that asked for it.
 */
open class StateViewModel<S : TriggeredState>(initial: S) : BaseViewModel<S>(initial) {

    /** Runs [action] on the worker thread. */
    fun execute(action: () -> Unit) = perform(action)
}
