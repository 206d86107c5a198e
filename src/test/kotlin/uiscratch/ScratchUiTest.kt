package uiscratch

import android.os.Looper
import android.radioparadise.com.R
import android.radioparadise.com.ui.automotive.act.ActAutomotiveSplash
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cratorsoft.act.ActRPHD_
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ApiServer

@RunWith(RobolectricTestRunner::class)
class ScratchUiTest {
    companion object {
        lateinit var server: ApiServer
        @BeforeClass @JvmStatic fun up() {
            server = ApiServer().start()
            System.setProperty("api.base.url", server.baseUrl)
        }
    }

    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } while (System.currentTimeMillis() < end)
    }

    @Test fun main() {
        val act = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
        idle(3000)
        println("DEST " + act.navController.currentDestination)
        println("TITLE " + act.findViewById<TextView>(R.id.txt_bottom_title).text + " / " + act.findViewById<TextView>(R.id.txt_bottom_artist).text + " chan=" + act.findViewById<TextView>(R.id.txt_playlist_option).text)
        act.findViewById<android.view.View>(R.id.btn_play).performClick()
        idle(5000)
        println("TITLE2 " + act.findViewById<TextView>(R.id.txt_bottom_title).text + " / " + act.findViewById<TextView>(R.id.txt_bottom_artist).text + " rating=" + act.findViewById<TextView>(R.id.txt_rating).text)
        act.openDrawer(); idle(3000)
        val list = act.findViewById<RecyclerView>(R.id.history_list)
        println("HISTORY count=" + list.adapter?.itemCount)
        act.navController.navigate(R.id.nav_songinfo); idle(1000)
        println("DEST " + act.navController.currentDestination)
        act.updateSongInfo("102"); idle(500)
        act.navController.popBackStack(); idle()
        act.navController.navigate(R.id.nav_playlist); idle(500)
        println("DEST " + act.navController.currentDestination)
        act.navController.popBackStack(); idle()
        act.navController.navigate(R.id.nav_dashboard); idle(500)
        println("DEST " + act.navController.currentDestination)
        act.navController.navigate(R.id.nav_settings_audio); idle(500)
        println("DEST " + act.navController.currentDestination)
        println("REQUESTS " + server.requests.toList())
        val splash = Robolectric.buildActivity(ActAutomotiveSplash::class.java).setup()
        idle(4000)
        println("SPLASH finishing=" + splash.get().isFinishing)
    }
}
