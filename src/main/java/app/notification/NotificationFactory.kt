/*
 * Builds the app's notifications on one low-importance channel. The playback notification comes
 * from the player's current state and the current cover bitmap, and the cache-fill notification
 * has only a stop button. Each button is a broadcast PendingIntent to RemoteReceiver that carries
 * one action string, and tapping the body opens the main activity. The channel is ensured before
 * each build, so either builder may be called first. updatePlaybackNotification posts a fresh
 * playback build under one fixed id.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.receiver.RemoteReceiver
import android.radioparadise.com.core.service.AudioService
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.media.BluetoothCommander
import app.media.MediaSessionController
import com.cratorsoft.act.ActRPHD_

/**
 * The playback notification (song, cover, play/pause, skip, stop) and the cache download
 * notification, both on one "playback" channel.
 */
object NotificationFactory {
    private const val CHANNEL_ID = "playback"
    /**
     * Posting again under this id replaces the shown playback notification rather than adding a
     * second one.
     */
    private const val PLAYBACK_ID = 1

    private fun context(): Context = App.instance.applicationContext

    private fun ensureChannel(ctx: Context) {
        // Registering a channel whose id already exists adds no second channel, so running this
        // before every build costs nothing extra.
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Playback")
                .build()
        )
    }

    private fun remoteIntent(ctx: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(ctx, RemoteReceiver::class.java).setAction(action)
        // Each action gets its own request code. FLAG_IMMUTABLE is required for PendingIntents
        // from Android 12 on, and FLAG_UPDATE_CURRENT refreshes an existing matching one.
        return PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun openAppIntent(ctx: Context): PendingIntent =
        PendingIntent.getActivity(ctx, 0x31, Intent(ctx, ActRPHD_::class.java), PendingIntent.FLAG_IMMUTABLE)

    fun createPlaybackNotification(): Notification {
        val ctx = context()
        ensureChannel(ctx)
        val playerState = PlayerManager.readState()
        val song = playerState.songBlock.positionSongInfo
        // The button offers the opposite of the current state: play while stopped, pause while
        // playing.
        val toggleIcon = if (playerState.stopped) R.drawable.ic_play else R.drawable.ic_pause
        // The compact view shows the first two actions in the order they are added, toggle and
        // skip, so reordering the addAction calls changes the collapsed buttons.
        return NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(song.title)
            .setContentText(song.artist)
            .setLargeIcon(BluetoothCommander.coverState.bitmap())
            .setContentIntent(openAppIntent(ctx))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .addAction(toggleIcon, if (playerState.stopped) "Play" else "Pause", remoteIntent(ctx, RemoteReceiver.toggleAction, 0x32))
            .addAction(R.drawable.ic_skip, "Skip", remoteIntent(ctx, RemoteReceiver.skipAction, 0x33))
            .addAction(R.drawable.ic_placeholder, "Stop", remoteIntent(ctx, RemoteReceiver.stopAction, 0x34))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(MediaSessionController.getSessionToken())
                    .setShowActionsInCompactView(0, 1)
            )
            .build()
    }

    /** Refreshes the playback notification while the audio service shows it. */
    fun updatePlaybackNotification() {
        // With no audio service held, the method returns at once, so a refresh such as the
        // screen-on one never posts the notification on its own.
        if (AudioService.service.get() == null) return
        val manager = context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(PLAYBACK_ID, createPlaybackNotification())
    }

    /**
     * Unlike the playback builder, this uses the caller's context and only returns the
     * notification; posting it is left to the caller.
     */
    fun createCacheNotification(ctx: Context): Notification {
        ensureChannel(ctx)
        return NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_automatic_download)
            .setContentTitle("Filling the offline cache")
            .setContentIntent(openAppIntent(ctx))
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.ic_placeholder, "Stop", remoteIntent(ctx, RemoteReceiver.stopFillingCacheAction, 0x35))
            .build()
    }
}
