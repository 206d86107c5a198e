package devices

import android.radioparadise.com.core.arch.Asink
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.ui.automotive.act.ActAutomotiveSplash
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import server.ApiServer
import testing.AppTestRunner
import testing.ScreenFixtures.stopPlayback
import testing.startApp
import testing.waitFor

@RunWith(AppTestRunner::class)
class AutomotiveSplashTest {

    @After
    fun end() = stopPlayback()

    /** The splash asks for a fresh account and finishes once that account is ready. */
    @Test
    fun splashFinishesAfterAccountIsReady() {
        startApp()
        waitFor(300) { false } // the splash's first account state, which it skips, is the settled one
        // Counted after the pause, so only the splash's own requests are checked.
        val seen = ApiServer.shared.requests.size
        val act = Robolectric.buildActivity(ActAutomotiveSplash::class.java).setup().get()

        assertTrue(waitFor(LONG) { act.isFinishing })
        assertTrue(AccountManager.currentAccount().asink is Asink.Done)
        // A new auth request shows the splash fetched a fresh account rather than keeping the
        // stored one.
        assertTrue(ApiServer.shared.requests.drop(seen).any { it.startsWith("GET /api/auth") })
    }
}
