/*
 * Draws each placed home-screen widget from the current player state: play or pause icon, cover
 * art, title and artist, plus click targets that send toggle and skip broadcasts to RemoteReceiver
 * or open the main activity. onUpdate and refreshWidgets both end in renderWidgets, which builds
 * one RemoteViews and pushes it to each widget id in turn.
 */
package android.radioparadise.com.core.receiver

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.managers.PlayerManager
import android.widget.RemoteViews

import com.cratorsoft.act.ActRPHD_

import app.media.BluetoothCommander

import android.radioparadise.com.R

class WidgetReceiver : AppWidgetProvider() {

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Redraws every widget, not just the ids passed in, since refreshWidgets fetches the full
        // id list itself.
        refreshWidgets()
    }

    companion object {
        fun refreshWidgets() {
            val ctx = App.instance.applicationContext
            val widgetManager = AppWidgetManager.getInstance(ctx)
            val widgetIds = widgetManager.getAppWidgetIds(ComponentName(ctx, WidgetReceiver::class.java))
            // Runs even with an empty id list; the loop then does nothing.
            renderWidgets(ctx, widgetManager, widgetIds)
        }

        fun renderWidgets(ctx: Context, appWidgetManager: AppWidgetManager, widgetIds: IntArray) {
            // State is read once before the loop, so every widget shows the same snapshot.
            val playerState = PlayerManager.instance.readState()
            // One RemoteViews is reused for all ids; each pass sets the same views again, so every
            // widget gets identical content.
            val widgetViews = RemoteViews(ctx.packageName, R.layout.widget)

            for (widgetId in widgetIds) {
                //
                // graphics

                if (playerState.stopped) {
                    widgetViews.setImageViewResource(R.id.playPause, R.drawable.ic_play)
                    widgetViews.setImageViewResource(R.id.cover, R.drawable.ic_placeholder)
                } else {
                    widgetViews.setImageViewResource(R.id.playPause, R.drawable.ic_pause)

                    //
                    // cover

                    val coverState = BluetoothCommander.coverState

                    // While playing, a missing bitmap leaves the cover unset in this pass.
                    if (coverState.bitmap() != null) {
                        widgetViews.setImageViewBitmap(R.id.cover, coverState.bitmap())
                    }
                }

                //
                // text

                var title = playerState.songBlock.positionSongInfo.title
                var artist = playerState.songBlock.positionSongInfo.artist

                // A blank title swaps both lines for the fallback, even when the artist is not
                // blank.
                if (title.isBlank()) {
                    title = "Radio"
                    artist = "Paradise"
                }

                widgetViews.setTextViewText(R.id.title, title)
                widgetViews.setTextViewText(R.id.artist, artist)

                //
                // actions

                // play pause

                val playPauseIntent = Intent(ctx, RemoteReceiver::class.java)
                playPauseIntent.action = RemoteReceiver.toggleAction
                // Each button uses its own request code (0x21, 0x22, 0x23); FLAG_UPDATE_CURRENT
                // refreshes an existing matching PendingIntent, and FLAG_IMMUTABLE stops the
                // widget host from changing the intent.
                val playPausePendingIntent = PendingIntent.getBroadcast(ctx, 0x21, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                widgetViews.setOnClickPendingIntent(R.id.playPause, playPausePendingIntent)

                // skip

                val skipIntent = Intent(ctx, RemoteReceiver::class.java)
                skipIntent.action = RemoteReceiver.skipAction
                val skipPendingIntent = PendingIntent.getBroadcast(ctx, 0x22, skipIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                widgetViews.setOnClickPendingIntent(R.id.skip, skipPendingIntent)

                // activity

                val activityIntent = Intent(ctx, ActRPHD_::class.java)
                // Cover, artist and title share this one PendingIntent; without an update flag, an
                // existing match is reused unchanged.
                val activityPendingIntent = PendingIntent.getActivity(ctx, 0x23, activityIntent, PendingIntent.FLAG_IMMUTABLE)

                widgetViews.setOnClickPendingIntent(R.id.cover, activityPendingIntent)
                widgetViews.setOnClickPendingIntent(R.id.artist, activityPendingIntent)
                widgetViews.setOnClickPendingIntent(R.id.title, activityPendingIntent)

                //
                // render

                appWidgetManager.updateAppWidget(widgetId, widgetViews)
            }
        }
    }
}
