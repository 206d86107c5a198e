/*
 * The session is created lazily by whichever caller reaches ensureSession first, and it is kept
 * from then on. Every public method goes through ensureSession, so none needs an earlier setup
 * call. Transport callbacks run on the main looper and forward straight to PlaybackController.
 */
package app.media

import android.os.Handler
import android.os.Looper
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.ChannelManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.download.PlaybackController

/**
 * Owns the app's media session. Its transport controls (Bluetooth, lock screen, Android Auto)
 * drive PlaybackController; a chosen media id is a channel number and plays that channel.
 */
object MediaSessionController {
    private var session: MediaSessionCompat? = null

    private val callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() = PlaybackController.startStream()

        override fun onPause() = PlaybackController.stopStream(true)

        override fun onStop() = PlaybackController.stopStream(true)

        override fun onSkipToNext() = PlaybackController.skipSong()

        override fun onPlayFromMediaId(mediaId: String?, extras: android.os.Bundle?) {
            if (mediaId != null) setMediaId(mediaId)
        }
    }

    /**
     * Synchronized because both the main thread and the sync executor call it; without the lock,
     * two sessions could be created.
     */
    @Synchronized
    fun ensureSession(): MediaSessionCompat {
        session?.let { return it }
        val created = MediaSessionCompat(App.instance.applicationContext, "StreamSession")
        created.setCallback(callback, Handler(Looper.getMainLooper()))
        created.isActive = true
        session = created
        return created
    }

    fun getSessionToken(): MediaSessionCompat.Token = ensureSession().sessionToken

    /** Plays the channel whose number is mediaId. */
    fun setMediaId(mediaId: String) {
        // An id that is not a number is ignored: "abc" does nothing, while "2" plays channel 2.
        val chan = mediaId.toIntOrNull() ?: return
        PlaybackController.changeChannel(ChannelManager.getChannelById(chan), true)
    }

    fun clearPlaybackState() {
        ensureSession().setPlaybackState(
            PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 1f).build()
        )
    }
}
