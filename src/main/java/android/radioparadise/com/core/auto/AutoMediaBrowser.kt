package android.radioparadise.com.core.auto

import queue.BackgroundQueue
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import app.media.MediaSessionController
import util.PackageValidator
import app.util2.LogUtil.debug
import app.util2.LogUtil.tagFor
import app.util2.LogUtil.warn
import songblock.SongblockLoader
import timber.log.Timber
import android.radioparadise.com.core.app.App

/**
 * Media browser service for the Android Auto version of the app
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AutoMediaBrowser: MediaBrowserServiceCompat() {

    // Checks which client packages are allowed to browse the content
    var mPackageValidator: PackageValidator? = null

    /**
     * Executes at this class' first execution
     * Sets up the media session and passes its token to this service
     */
    override fun onCreate() {
        super.onCreate()
        debug(TAG, "onCreate")

        MediaSessionController.ensureSession()

        sessionToken = MediaSessionController.getSessionToken()

         mPackageValidator = PackageValidator(this)
    }

    /**
     * This is where the connection and checking for package happens
     * Ensures that we will accept the connection before proceeding
     * Then return the root directory to start populating data to another manager
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        debug(TAG, "onCreate")

        // To ensure we are not allowing any arbitrary app to browse the app's contents, we're
        // checking the origin of the request.
        if (!mPackageValidator!!.validate(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return null so very little information
            // about our content hierarchy is exposed.
            warn(TAG, "OnGetRoot: IGNORING request from untrusted package $clientPackageName")
            return null
        }

        // Every allowed client gets the same root "/", and that id is passed to onLoadChildren as
        // parentId.
        return BrowserRoot("/", null)
    }

    /**
     * Detaches the result and fills it on a background queue once the app is ready.
     * The calling app keeps waiting until the items are sent to the result.
     */
    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // Detaching lets the result be sent later from the background queue; without it, returning
        // from this method without a result would be an error.
        result.detach()
        BackgroundQueue.execute {

            // Polls every 2 seconds with no timeout, so a startup that never completes keeps this
            // background task and the client waiting forever.
            while(!(App.InitializationComplete && App.ReadyForCommands)) {
                Timber.d("AUTOMEDIABROWSER ONLOADCHILDREN ${App.InitializationComplete}${App.ReadyForCommands}")

                // Sleep is what we use instead of wait() to block the thread
                // until initialization has been completed
                Thread.sleep(2000)
            }

            val songblockLoader = SongblockLoader()
            val songList = songblockLoader.load(parentId)
            result.sendResult(songList)
        }
    }

    /**
     * Executes when the selection has been made
     * Passes the selected item to the media session
     */
    override fun onLoadItem(itemId: String, result: Result<MediaBrowserCompat.MediaItem>) {
        Timber.d("AUTOMEDIABROWSER ONLOADITEM ")
        MediaSessionController.setMediaId(itemId)

        // The media id is set on the session before the default handling of the item request.
        super.onLoadItem(itemId, result)
    }

    companion object Companion {
        private val TAG = tagFor(AutoMediaBrowser::class.java)
    }
}
