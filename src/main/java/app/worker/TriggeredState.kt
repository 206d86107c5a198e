package app.worker

/**
 * Base of every worker state: when it was made and the trigger that identifies it.
 */
abstract class TriggeredState {
    abstract val timestamp: Long
    /**
     * isCurrentTrigger compares against this to tell whether a newer request has replaced a
     * result.
     */
    abstract val trigger: String
}
