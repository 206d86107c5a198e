package uiscratch

import android.os.Looper
import android.radioparadise.com.R
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.PlayerState
import android.radioparadise.com.core.managers.RpChannel
import android.widget.FrameLayout
import android.widget.TextView
import app.download.SongDataCache
import com.cratorsoft.act.ActRPHD_
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.ApiServer

@RunWith(testing.AppTestRunner::class)
class ScratchUi2Test {
    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } while (System.currentTimeMillis() < end)
    }

    private fun song(id: String, title: String) = SongInfo(song_id = id, title = title, artist = "Artist $id",
        cover = ApiServer.shared.baseUrl + "img/lg/s$id.jpg", rpChannel = RpChannel(0, "Main Mix"))

    private fun run(overlay: Boolean) {
        val app = testing.startApp()
        com.squareup.picasso.Picasso.setSingletonInstance(com.squareup.picasso.Picasso.Builder(app).build())
        app.getSharedPreferences("user_prefs", 0).edit().putBoolean("pref_overlay_display", overlay).putBoolean("pref_clock", true).commit()
        val act = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
        idle(1000)
        val s = song("102", "Copper Sky")
        PlayerManager.setState(PlayerState(stopped = false, songBlock = Songblock(song = listOf(s), positionSongInfo = s, cacheSongblockId = "x")))
        idle(2000)
        println("OV=$overlay TITLE " + act.findViewById<TextView>(R.id.txt_bottom_title).text + " / " + act.findViewById<TextView>(R.id.txt_bottom_artist).text + " overlayTitle=" + act.findViewById<TextView>(R.id.txt_overlay_song_title).text + " rating=" + act.findViewById<TextView>(R.id.txt_rating).text)
        SongDataCache.rateSong(s, "8")
        idle(2000)
        println("OV=$overlay RATED rating=" + act.findViewById<TextView>(R.id.txt_rating).text)
        val s2 = song("103", "Slow River")
        PlayerManager.setState(PlayerState(stopped = false, songBlock = Songblock(song = listOf(s2), positionSongInfo = s2, cacheSongblockId = "y")))
        idle(2000)
        println("OV=$overlay TITLE " + act.findViewById<TextView>(R.id.txt_bottom_title).text + " overlayTitle=" + act.findViewById<TextView>(R.id.txt_overlay_song_title).text)
        println("OV=$overlay slideChildren=" + act.findViewById<FrameLayout>(R.id.img_slide).childCount + " clockVis=" + act.findViewById<android.view.View>(R.id.clock)?.visibility)
        act.findViewById<android.view.View>(R.id.img_cover).performClick(); idle(500)
        println("OV=$overlay after cover click DEST " + act.navController.currentDestination?.label)
    }

    @Test fun phone() = run(false)

    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    @Test fun tablet() = run(true)
}
