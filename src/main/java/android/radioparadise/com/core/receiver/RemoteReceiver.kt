/*
 * Turns broadcast actions, such as those sent by the widget's buttons, into playback commands. The
 * companion holds the action strings that senders set on their intents, and onReceive compares
 * against them.
 */
package android.radioparadise.com.core.receiver

import app.download.PlaybackController

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.radioparadise.com.core.managers.PlayerManager

class RemoteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // With no action nothing can match, so it returns early.
        if (intent == null || intent.getAction() == null) {
            return
        }

        if (intent.getAction() == stopAction) {
            PlaybackController.stopStream(false, false)
        } else if (intent.getAction() == ACTION_SLEEP) {
            // Sleep differs from stop only in the first argument passed to stopStream.
            PlaybackController.stopStream(true, false)
        } else if (intent.getAction() == toggleAction) {
            // Toggle reads the current player state: stopped starts the stream, anything else
            // stops it just as a plain stop does.
            if (PlayerManager.instance.readState().stopped) {
                PlaybackController.startStream()
            } else {
                PlaybackController.stopStream(false, false)
            }
        } else if (intent.getAction() == stopFillingCacheAction) {
            PlaybackController.stopDownloading()
        } else if (intent.getAction() == playAction) {
            PlaybackController.startStream()
        } else if (intent.getAction() == skipAction) {
            PlaybackController.skipSong()
        }
    }

    companion object {

        /**
         * The raw strings are private and sleep has no public getter, so only code in this class
         * can name that action.
         */
        private val ACTION_STOP = "stop"
        private val ACTION_SLEEP = "sleep"
        private val ACTION_SKIP = "skip"
        private val ACTION_PLAY = "play"
        private val ACTION_TOGGLE = "toggle"
        private val ACTION_STOPFILLINGCACHE = "stopfillingcache"

        val skipAction: String get() = ACTION_SKIP
        val playAction: String get() = ACTION_PLAY
        val toggleAction: String get() = ACTION_TOGGLE
        val stopAction: String get() = ACTION_STOP
        val stopFillingCacheAction: String get() = ACTION_STOPFILLINGCACHE
    }
}
