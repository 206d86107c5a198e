package android.radioparadise.com.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import app.download.PlaybackController

/**
 * Stops the stream when the audio output goes away (headphones unplugged).
 */
class JackingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            PlaybackController.stopStream(true)
        }
    }
}
