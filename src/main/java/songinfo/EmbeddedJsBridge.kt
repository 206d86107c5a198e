package songinfo

import android.webkit.JavascriptInterface
import com.cratorsoft.act.ActRPHD_

/**
 * Lets the embedded song page drive the app: show another song's page, open the history drawer.
 * The page calls these on a background thread, so each hops to the UI thread.
 */
class EmbeddedJsBridge(private val activity: ActRPHD_) {

    /**
     * Only methods with this annotation are reachable from the page's script.
     */
    @JavascriptInterface
    fun showSong(songId: String) {
        // The id is passed on exactly as the page sent it.
        activity.runOnUiThread { activity.updateSongInfo(songId) }
    }

    @JavascriptInterface
    fun openDrawer() {
        activity.runOnUiThread { activity.openDrawer() }
    }
}
