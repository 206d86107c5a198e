package android.radioparadise.com.core.workers

/**
 * Replaces the trigger, which cancels any buffer-ahead sync still running.
 */
object TriggerCheck : (CacheState) -> CacheState by ReadTrigger
