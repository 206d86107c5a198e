package playback

import android.content.Intent
import android.os.Looper
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.service.AudioService
import android.view.View
import app.download.PlaybackController
import app.download.ServiceCommander
import com.cratorsoft.act.ActRPHD_
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import server.ApiServer
import testing.endAudioService
import testing.runAudioService
import testing.startApp
import testing.waitFor
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Requests the replacement server got after the first [from]. */
fun requestsSince(from: Int): List<String> = ApiServer.shared.requests.drop(from)

/**
 * The number of requests so far; pass it to requestsSince later to see only what came after.
 */
fun seen(): Int = ApiServer.shared.requests.size

/** The path of an audio block's URL, as the server logs its request. */
fun audioRequest(url: String): String = "GET " + url.substringAfter("127.0.0.1").substringAfter('/').let { "/$it" }

/**
 * Android runs the service the app asked it to start ([cls]), as it
 * would: created, then handed the start command.
 */
fun <T : android.app.Service> runStartedService(cls: Class<T>): T {
    // Services that stopped themselves are destroyed before the new start is looked for.
    endStoppedServices()
    val app = App.instance
    var intent: Intent? = null
    // Each poll takes the next intent off the queue, so intents for other classes are used up
    // along the way.
    assertTrue("the app asked to start ${cls.simpleName}", waitFor {
        intent = shadowOf(app).nextStartedService
        intent?.component?.className == cls.name
    })
    // The service is built with the app's own intent, so its action and extras reach
    // onStartCommand.
    val controller = Robolectric.buildService(cls, intent).create()
    // It is kept so stopPlaying can destroy it.
    services.add(controller)
    return controller.startCommand(0, 1).get()
}

private val services = ArrayList<ServiceController<out android.app.Service>>()

/** Android destroys a service that stopped itself. */
fun endStoppedServices() {
    // Only self-stopped services are destroyed and dropped; the rest stay tracked.
    services.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
}

/** The app started with its player on the live stream, as after a fresh install (its state outlives a test). */
fun startOnLiveStream() {
    startApp()
    // Player state outlives a test, so it is reset and the test waits until it shows the
    // placeholder again.
    PlayerManager.reset()
    waitFor { PlayerManager.readState().placeHolder }
}

/** [startOnLiveStream], the main screen shown, its play button pressed and the audio service run. */
class MainScreenPlaying {
    val activity: ActRPHD_
    val service: AudioService
    val start: Int

    init {
        startOnLiveStream()
        activity = Robolectric.buildActivity(ActRPHD_::class.java).setup().get()
        // Recorded before the press, so start marks the first request caused by play.
        start = seen()
        press(R.id.btn_play)
        // The !! fails if the app did not ask to start the audio service.
        service = runAudioService()!!
        assertTrue("the player fetched an audio block", waitFor { requestsSince(start).any { it.startsWith("GET /audio/") } })
    }

    fun press(id: Int) {
        activity.findViewById<View>(id).performClick()
    }
}

/**
 * Moves the clock the player runs by in small steps, letting its threads keep up, until [condition]
 * holds or [millis] of real time passed; returns the condition's last value. (The shadowed audio
 * output takes what it is given at once, so a block plays out in a few steps.)
 */
fun playUntil(millis: Long = 15_000, condition: () -> Boolean): Boolean {
    // The deadline is in real time, not player time.
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        // The condition is checked before each step, so one that already holds returns true at
        // once.
        if (System.currentTimeMillis() > end) return false
        step()
    }
    return true
}

/** Moves the player's clock by [millis], in the same steps. */
fun playFor(millis: Long) {
    // Whole 100 ms steps only: 3050 gives 30 steps, or 3000 ms.
    repeat((millis / 100).toInt()) { step() }
}

private fun step() {
    // Advances the main looper by 100 ms and runs what is due. The 20 ms of real sleep lets the
    // player's threads catch up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(20)
}

/** A listener's pause between two presses (commands closer than half a second are dropped as repeats). */
fun userPause() {
    // The condition is never true, so this waits the full 700 ms, past the half-second window.
    waitFor(700) { false }
}

/** The player stopped and the audio service gone. */
fun stoppedAndServiceGone(): Boolean = PlayerManager.readState().stopped && !ServiceCommander.isRunning()

/** Ends what a test left playing, so the next test starts with the player stopped and no audio service. */
fun stopPlaying() {
    // Forced, so the stop is taken even right after another command.
    PlaybackController.stopStream(true)
    waitFor { !ServiceCommander.isRunning() && PlayerManager.readState().stopped }
    services.forEach { it.destroy() }
    services.clear()
    endAudioService()
    // Pauses so the next test's first command is not dropped as a repeat.
    userPause()
}

/** The audio the player hands to the (shadowed) audio output. */
class AudioOut : ShadowAudioTrack.OnAudioDataWrittenListener {
    private val bytes = ByteArrayOutputStream()

    init {
        // Listening starts on construction; close must be called to stop it.
        ShadowAudioTrack.addAudioDataListener(this)
    }

    override fun onAudioDataWritten(track: android.media.AudioTrack, data: ByteArray, format: android.media.AudioFormat) {
        // Data is written from the audio thread and read from the test thread, so both sides lock
        // the buffer.
        synchronized(bytes) { bytes.write(data) }
    }

    fun size(): Int = synchronized(bytes) { bytes.size() }

    fun bytes(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    fun close() = ShadowAudioTrack.removeAudioDataListener(this)
}
