package cache

import android.content.Intent
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.service.AudioService
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.core.workers.CacheState
import androidx.fragment.app.DialogFragment
import app.download.CacheDownloadManager
import app.download.PlaybackController
import io.paperdb.Paper
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.cratorsoft.act.ActRPHD_
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testing.waitFor

fun startMain(): ActRPHD_ = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()

/** Shows [dlg] the way the screens do and returns its material dialog. */
fun ActRPHD_.show(dlg: DialogFragment): MaterialDialog {
    dlg.show(supportFragmentManager, dlg.javaClass.simpleName)
    waitFor { dlg.dialog?.isShowing == true }
    return dlg.dialog as MaterialDialog
}

fun MaterialDialog.press(which: WhichButton) {
    getActionButton(which).performClick()
    waitFor(300) { false }
}

fun cache(): CacheState = CacheManager.readState()

/** Android runs the service the app asked for last, when it was [service]; returns its intent. */
fun nextStarted(service: Class<*>): Intent? {
    var started: Intent? = null
    waitFor(5000) {
        started = shadowOf(App.instance).nextStartedService
        started?.component?.className == service.name
    }
    return started?.takeIf { it.component?.className == service.name }
}

private var audio: ServiceController<AudioService>? = null

/** Android runs the AudioService the app asked for (a running one gets its commands directly). */
fun runAudioService() {
    // One an earlier test left running went with that test, as Android would have destroyed it.
    AudioService.service.get()?.let { PlayerManager.stateLiveData.removeObservers(it) }
    nextStarted(AudioService::class.java)?.let {
        audio = Robolectric.buildService(AudioService::class.java, it).create().startCommand(0, 1)
    }
}

fun stopDownloads() {
    CacheDownloadManager.stopDownloading()
    waitFor(300) { false }
}

/**
 * Paper keeps the book of the sandbox's first test for all of them: the cache and player states
 * saved by an earlier test are dropped, so the app starts with none.
 */
fun freshCache() {
    Paper.book().delete("cacheState")
    Paper.book().delete("playerState")
}

/**
 * The workers' threads outlive a test and wait on the main looper, which the next test resets:
 * downloads stop and each worker's queue runs empty while this test's looper still turns.
 */
fun settle() {
    stopDownloads()
    audio?.destroy()
    audio = null
    for (worker in listOf<(() -> Unit) -> Unit>(CacheManager::runOnBackground, CacheDownloadManager::runOnBackground, PlaybackController::runOnBackground)) {
        var done = false
        worker { done = true }
        waitFor(30_000) { done }
    }
}
