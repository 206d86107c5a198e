/*
 * Three paths share this object. The focus listener turns audio focus changes into playback
 * commands and starts or stops InCallService. postCreateMediaSession and postSyncSession create
 * the session on the main thread and push metadata from one background executor. CoverState keeps
 * the last cover, so it is downloaded again only when the playing song's cover URL changes. The
 * listener hears focus changes only after requestFocus has been granted.
 */
package app.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.WidgetUpdater
import android.radioparadise.com.core.service.InCallService
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import app.dispatch.ActionDispatcher
import app.download.PlaybackController
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Keeps the media session (Bluetooth, lock screen) in step with the player, holds audio focus and
 * the current cover.
 */
object BluetoothCommander {

    /** The cover of the song playing and the URL it was loaded from. */
    class CoverState {
        /**
         * Both fields are written on the sync thread and may be read from any thread; volatile
         * makes each write visible to those readers.
         */
        @Volatile
        var url: String = ""
        @Volatile
        private var bitmap: Bitmap? = null

        fun bitmap(): Bitmap? = bitmap

        /**
         * The bitmap is written before the URL, so a reader that sees the new URL also sees the
         * bitmap loaded for it.
         */
        fun set(url: String, bitmap: Bitmap?) {
            this.bitmap = bitmap
            this.url = url
        }
    }

    val coverState = CoverState()

    /**
     * A single thread runs syncs one at a time in the order they were posted, so a slow cover
     * download delays every later sync.
     */
    private val syncQueue = Executors.newSingleThreadExecutor()

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // A call or another app's short sound: stop now, InCallService resumes when the call
            // is over.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (!PlayerManager.readState().stopped) {
                PlaybackController.startCall()
                val ctx = App.instance.applicationContext
                ContextCompat.startForegroundService(ctx, Intent(ctx, InCallService::class.java))
            }
            // Regaining focus ends the call service; playback is resumed by that service, not
            // here.
            AudioManager.AUDIOFOCUS_GAIN -> {
                val ctx = App.instance.applicationContext
                ctx.stopService(Intent(ctx, InCallService::class.java))
            }
            // A permanent loss, such as another app taking over audio, stops the stream, but only
            // when the player is not already stopped.
            AudioManager.AUDIOFOCUS_LOSS -> if (!PlayerManager.readState().stopped) PlaybackController.stopStream(true)
        }
    }

    /**
     * Asks for lasting focus for music playback, with focusListener as the receiver of every later
     * change.
     */
    private val focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .build()
        )
        .setOnAudioFocusChangeListener(focusListener)
        .build()

    fun postCreateMediaSession() {
        // The session is created on the main thread first, and the sync is queued after it.
        ActionDispatcher.instance.post {
            MediaSessionController.ensureSession()
            postSyncSession()
        }
    }

    /**
     * True only when focus is granted at once; a failed request gives false.
     */
    fun requestFocus(): Boolean =
        AudioManagerCompat.requestAudioFocus(App.audioManager, focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

    /** Copies the player's state and song (with its cover) into the media session. */
    fun postSyncSession() {
        syncQueue.execute {
            val playerState = PlayerManager.readState()
            val song = playerState.songBlock.positionSongInfo
            // Consecutive songs with the same cover URL skip both the download and the widget
            // refresh; a new empty URL stores a null bitmap.
            if (song.cover != coverState.url) {
                coverState.set(song.cover, loadCover(song.cover))
                WidgetUpdater.updateWidgets()
            }
            val session = MediaSessionController.ensureSession()
            session.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverState.bitmap())
                    .build()
            )
            // Only stopped or playing is reported, at position 0 and speed 1.
            val state = if (playerState.stopped) PlaybackStateCompat.STATE_STOPPED else PlaybackStateCompat.STATE_PLAYING
            session.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    )
                    .setState(state, 0L, 1f)
                    .build()
            )
        }
    }

    private fun loadCover(url: String): Bitmap? {
        // An empty URL means no cover, and no connection is opened.
        if (url.isEmpty()) return null
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any failure gives no cover, including a URL that does not open an HttpURLConnection,
            // where the cast throws; undecodable data also ends as null through decodeStream.
            null
        }
    }
}
