/*
 * Drives automatic downloads end to end against the local ApiServer, once through the add dialog
 * and once through the periodic WorkManager job. Each test starts with the saved cache and player
 * states deleted by freshCache and ends with settle. State is read through cache(), which returns
 * CacheManager's current state. The request count is taken before the action, so later checks see
 * only the requests that this test caused.
 */
package cache

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.radioparadise.com.R
import android.radioparadise.com.core.arch.PeriodicDownloader
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.core.workers.AutomaticOfflineDownload
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.cache.DlgPromptAddAutomaticDownloads
import android.widget.SeekBar
import androidx.work.WorkManager
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.ApiServer
import testing.AccountFixtures.mainActivity
import testing.AppTestRunner
import testing.press
import testing.show
import testing.startApp
import testing.useNetwork
import testing.waitFor

@RunWith(AppTestRunner::class)
class AutomaticDownloadsTest {

    /**
     * Deleting the saved states first lets the size checks below start from an empty map.
     */
    @Before fun fresh() = freshCache()
    /**
     * Stops downloads and drains the three worker queues while this test's looper still runs.
     */
    @After fun quiet() = settle()

    /** Adding an automatic download fetches its channel's group under the download's key and downloads it. */
    @Test
    fun addedAutomaticDownloadIsDownloaded() {
        startApp()
        useNetwork(wifi = true)
        // Later checks use drop(seen), so they skip any request made before the dialog.
        val seen = ApiServer.shared.requests.size
        val act = mainActivity()
        val dlg = act.show(DlgPromptAddAutomaticDownloads.create())
        dlg.getCustomView().findViewById<SeekBar>(R.id.seekbar_duration).progress = 0 // 30 minutes
        dlg.press(WhichButton.POSITIVE)

        // The single() call below needs exactly one entry.
        assertTrue(waitFor { cache().safeAutomaticOfflineDownloadMap.size == 1 })
        val download = cache().safeAutomaticOfflineDownloadMap.values.single()
        assertEquals(30, download.durationAsMinutes)
        // The group is stored under the download's own key. The check passes once any one of its
        // songblock ids has a download entry, without waiting for all of them.
        assertTrue(waitFor(30_000) { cache().cacheGroupSongblockMap[download.key]?.cacheSongblockMap?.keys?.any { it in cache().downloadSongblockMap } == true })
        // The fragments include the ampersands on both sides, so a query such as "&length=300&"
        // does not count as a match for "&length=30&".
        assertTrue(ApiServer.shared.requests.drop(seen).any { it.startsWith("GET /api/cache?") && "&chan=${download.rpChannel.chan}&" in it && "&length=30&" in it })
    }

    /** The unique periodic job (charging, connected) syncs the cache: each automatic download's channel group is set up. */
    @Test
    fun periodicJobSetsUpEachDownload() {
        val app = RuntimeEnvironment.getApplication()
        // A device names the app's process after its package; WorkManager runs work only there.
        app.applicationInfo.processName = app.packageName
        // A sticky charging broadcast, together with the internet and validated capabilities
        // below, gives the job both the charging and connected conditions it needs.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        startApp()
        val seen = ApiServer.shared.requests.size
        // The chan, bitrate and durationAsMinutes values set here are the ones the request check
        // at the end looks for.
        val download = AutomaticOfflineDownload(RpChannel(2, "Rock Mix"), bitrate = 1, durationAsMinutes = 12)
        // The map is replaced by one that holds only this download, under its key.
        CacheManager.mergeState { it.copy(automaticOfflineDownloadMap = mapOf(download.key to download)) }

        // single() asserts that exactly one job exists under the unique name. Its tags show which
        // worker class it runs.
        val job = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SYNC_DATA_WORK_NAME").get().single()
        assertTrue(PeriodicDownloader::class.java.name in job.tags)
        assertTrue(waitFor(40_000) { cache().cacheGroupSongblockMap[download.key] != null })
        // The query fragment is built from the values above: chan 2, bitrate 1 and length 12, in
        // that order.
        assertTrue(ApiServer.shared.requests.drop(seen).any { it.startsWith("GET /api/cache?") && "&chan=2&bitrate=1&length=12&" in it })
    }
}
