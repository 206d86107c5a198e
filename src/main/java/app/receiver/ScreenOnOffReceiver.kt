package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.radioparadise.com.core.managers.WidgetUpdater
import app.notification.NotificationFactory

/**
 * When the screen comes on, the notification and widgets are redrawn with the current song.
 */
class ScreenOnOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, a null intent included, does nothing; the notification refresh itself
        // returns when the audio service isn't running.
        if (intent?.action == Intent.ACTION_SCREEN_ON) {
            NotificationFactory.updatePlaybackNotification()
            WidgetUpdater.updateWidgets()
        }
    }
}
