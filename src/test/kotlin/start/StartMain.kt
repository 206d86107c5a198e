package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.radioparadise.com.R
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cratorsoft.act.ActRPHD_
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.ApiServer
import testing.AppTestRunner
import testing.ScreenFixtures.showsPlayingSong
import testing.runAudioService
import testing.startApp
import testing.waitFor
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: starts the app as Android does (the Application, its startup service,
 * the launcher activity) against the replacement server, presses play, prints what the main screen
 * shows and writes a screenshot to target/screenshot.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
class StartMain {

    @Test
    fun start() {
        startApp()
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_play).performClick()
        // The foreground service the play button starts, run as Android would, until the screen shows the song it plays.
        runAudioService()
        // The result is not asserted: after 30 s the screen is printed and drawn whatever it
        // shows.
        waitFor(30_000) { showsPlayingSong(activity) }

        println("API server: " + ApiServer.shared.baseUrl)
        println("Main screen shows:")
        texts(activity.window.decorView).forEach { println("  $it") }

        val root = activity.window.decorView
        // The size comes from the configured qualifiers (411×891 dp). NATIVE graphics mode makes
        // draw() render real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates the directory, because FileOutputStream does not.
        File("target").mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        FileOutputStream("target/screenshot.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }

    /**
     * Depth-first over visible views. A hidden group hides its whole subtree, and blank texts are
     * dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
