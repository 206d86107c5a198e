package testing

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.service.AudioService
import android.radioparadise.com.core.service.StartupService
import androidx.fragment.app.DialogFragment
import app.download.NetworkStateHolder
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.cratorsoft.act.ActRPHD_
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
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
    // Robolectric gives each test a new Application, and WorkManager.initialize throws when an
    // instance already exists. Clearing both static singletons lets it run again.
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    // A single background thread, so work does not run on the main looper.
    WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    App.ReadyForCommands = false // static: still set by an earlier test's start
    // nextStartedService is the intent the App asked for. handleIntent runs the service's work on
    // this thread.
    Robolectric.buildIntentService(StartupService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
    waitFor { App.isReady() }
    // Also waits out the account and channel coroutines the startup launched.
    waitFor { AccountManager.coroutineContext.job.children.none() && ChannelManager.coroutineContext.job.children.none() }
    return app
}

/** Runs the main looper until [condition] holds or [millis] pass; returns the condition's last value. */
fun waitFor(millis: Long = 10_000, condition: () -> Boolean): Boolean {
    // Wall-clock deadline. waitFor(300) { false } always runs the full 300 ms and serves as a
    // pause.
    val end = System.currentTimeMillis() + millis
    // A condition already true returns at once, with no looper run.
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        // Runs queued main-looper tasks, then sleeps 20 ms so background threads make progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}

/**
 * Kept at top level, so it outlives the test that created it.
 */
private var audio: ServiceController<AudioService>? = null

/**
 * Runs the AudioService the app asked Android to start, as Android would: the running instance takes
 * the command; one that stopped itself, or that an earlier test's app left behind, ends first. When the
 * app asked for none (the running service took the command itself), returns the running one.
 */
fun runAudioService(): AudioService? {
    var intent: Intent? = null
    // Waits for a start request aimed at AudioService. Without one, the running instance handled
    // the command itself.
    if (!waitFor { intent = shadowOf(App.instance).nextStartedService; intent?.component?.className == AudioService::class.java.name }) {
        return AudioService.service.get()
    }
    val running = AudioService.service.get()
    val controller = audio
    // Reuses the instance only when it is this helper's own, belongs to the current App and has
    // not stopped itself.
    if (running != null && running === controller?.get() && running.application === App.instance && !shadowOf(running).isStoppedBySelf) {
        // Delivers the new intent to the running instance with flags 0 and start id 1.
        return controller.withIntent(intent).startCommand(0, 1).get()
    }
    // Ends the old instance through its controller when it is ours. Otherwise calls onDestroy
    // directly.
    if (running != null && running === controller?.get()) controller.destroy() else running?.onDestroy()
    return Robolectric.buildService(AudioService::class.java, intent).create().startCommand(0, 1).also { audio = it }.get()
}

/** Android destroys the audio service the test ran. */
fun endAudioService() {
    audio?.destroy()
    audio = null
}

/** Presses [which] on the dialog, and lets what it starts begin. */
fun MaterialDialog.press(which: WhichButton) {
    // Clicks the dialog's button as a tap would.
    getActionButton(which).performClick()
    waitFor(300) { false }
}

/** Shows [dlg] the way the screens do and returns its material dialog. */
fun ActRPHD_.show(dlg: DialogFragment): MaterialDialog {
    dlg.show(supportFragmentManager, dlg.javaClass.simpleName)
    // show() commits asynchronously, so wait until the dialog is showing.
    waitFor { dlg.dialog?.isShowing == true }
    return dlg.dialog as MaterialDialog
}

/** The device joins Wi-Fi ([wifi]) or a metered cellular network, and the system tells the app's network callbacks. */
fun useNetwork(wifi: Boolean) {
    val cm = App.instance.getSystemService(ConnectivityManager::class.java)
    val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    // A connected network of the chosen type, flagged available.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    // Setting the network info does not notify callbacks, so each registered callback is told
    // here.
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    // Returns once the app's network state shows the connection and the chosen type.
    waitFor { NetworkStateHolder.readState().let { it.isConnected && it.isMobile == !wifi } }
}
