/*
 * Tests the car-facing media browser service in two ways: with a real MediaBrowserCompat client
 * running in-process, and through the caller check in onGetRoot. In the first test, the service's
 * binder is registered for its component so that connect reaches it. The client then subscribes to
 * the root, compares the children with ChannelManager's channels, and requests one item to start
 * it playing. Playback is stopped after each test.
 */
package devices

import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.radioparadise.com.core.auto.AutoMediaBrowser
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.PlayerManager
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.AppTestRunner
import testing.ScreenFixtures.stopPlayback
import testing.runAudioService
import testing.startApp
import testing.waitFor

/** Android Auto's side: the media browser service the car connects to. */
@RunWith(AppTestRunner::class)
class AutoTest {

    @After
    fun end() = stopPlayback()

    /** A client connects, browses the root, gets the channels and picks one, which then plays. */
    @Test
    fun browserListsChannelsAndPlaysTheChosenOne() {
        val app = startApp()
        // Playback is stopped first, so the playing() check later reflects only the chosen
        // channel.
        stopPlayback()
        val service = Robolectric.buildService(AutoMediaBrowser::class.java).create().get()
        val component = ComponentName(app, AutoMediaBrowser::class.java)
        // Without this mapping from component to binder, the shadowed bindService has no service
        // to reach and onConnected never fires.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        var connected = false
        val browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() { connected = true }
        }, null)
        browser.connect()
        assertTrue(waitFor { connected })

        var items: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) { items = children }
        })
        // LONG allows up to 30 s.
        assertTrue(waitFor(LONG) { items != null })
        val channels = ChannelManager.currentState().channelMap.values
        // Both lists must match in order: each item's mediaId is the channel number as text, and
        // its title is the channel's title.
        assertEquals(channels.map { it.chan.toString() to it.title }, items!!.map { it.mediaId to it.description.title.toString() })

        // Picks the last item that differs from the current channel, so the channel check below
        // can pass only after a switch.
        val chosen = items!!.last { it.mediaId != PlayerManager.readState().songBlock.rpChannel.chan.toString() }
        // The callback is left empty because the test checks only that the chosen channel starts
        // playing.
        browser.getItem(chosen.mediaId!!, object : MediaBrowserCompat.ItemCallback() {})
        runAudioService()
        assertTrue(waitFor(LONG) { playing() && PlayerManager.readState().songBlock.rpChannel.chan.toString() == chosen.mediaId })
        browser.disconnect()
    }

    /** Only this app, the system and known car/assistant apps that really own their package name may browse. */
    @Test
    fun rootOnlyForTrustedCallers() {
        startApp()
        val service = Robolectric.buildService(AutoMediaBrowser::class.java).create().get()
        val car = "com.google.android.projection.gearhead"
        // uid 20001 owns the package in car, and uid 20002 owns an unrelated package.
        shadowOf(service.packageManager).setPackagesForUid(20001, car)
        shadowOf(service.packageManager).setPackagesForUid(20002, "com.example.other")

        // The app's own package, asked with its own uid, gets the root "/".
        assertEquals("/", service.onGetRoot(service.packageName, Process.myUid(), null)!!.rootId)
        assertEquals("/", service.onGetRoot(car, 20001, null)!!.rootId)
        assertNull(service.onGetRoot("com.example.other", 20002, null))
        // The car package claimed from uid 20002, which does not own it, gets null, so the package
        // name must belong to the calling uid.
        assertNull(service.onGetRoot(car, 20002, null))
    }
}
