package testing

import android.os.Looper
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.service.StartupService
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.job
import java.util.concurrent.Executors

/**
 * Starts the app as Android does: the Application (already created by Robolectric) asked for its
 * StartupService, which runs here. Robolectric installs no content providers: Picasso's is set up
 * here, and WorkManager, which the manifest's startup provider brings up on a device, is set up for
 * this test's Application with a background executor.
 */
fun startApp(): App {
    val app = RuntimeEnvironment.getApplication() as App
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    App.ReadyForCommands = false // static: still set by an earlier test's start
    Robolectric.buildIntentService(StartupService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
    waitFor { App.isReady() }
    waitFor { AccountManager.coroutineContext.job.children.none() && ChannelManager.coroutineContext.job.children.none() }
    return app
}

/** Runs the main looper until [condition] holds or [millis] pass; returns the condition's last value. */
fun waitFor(millis: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}
