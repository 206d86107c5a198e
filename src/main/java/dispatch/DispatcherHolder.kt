package dispatch

import android.radioparadise.com.core.app.App
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.Random
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * The coroutine contexts the workers run in, the shared Random, and whether Cast can be used.
 */
object DispatcherHolder {
    // State is read and written on one thread, callbacks run in order on another.
    private val stateDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Each dispatcher has a single thread, so work posted to it runs one at a time, in order.
     */
    private val callbackDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    val random = Random()

    /**
     * Each call makes a new SupervisorJob: contexts share no parent, and one failed child doesn't
     * cancel its siblings.
     */
    fun defaultContext(): CoroutineContext = SupervisorJob() + Dispatchers.Default

    fun workerContext(): CoroutineContext = SupervisorJob() + Dispatchers.IO

    fun stateContext(): CoroutineContext = stateDispatcher

    fun callbackContext(): CoroutineContext = callbackDispatcher

    /** Cast is usable when the Cast framework hands out its context on this device. */
    fun isEnabled(): Boolean = try {
        // Any exception from getSharedInstance counts as Cast being unusable.
        CastContext.getSharedInstance(App.instance.applicationContext)
        true
    } catch (e: Exception) {
        false
    }

    fun isCastAvailable(): Boolean = isEnabled()
}
