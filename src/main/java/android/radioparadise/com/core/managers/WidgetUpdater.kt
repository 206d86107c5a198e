/*
 * Gives the app two ways to redraw home-screen widgets; both look up the widget ids bound to
 * WidgetReceiver and let it do the drawing.
 */
package android.radioparadise.com.core.managers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.receiver.WidgetReceiver

abstract class WidgetUpdater {
    companion object {
        fun initialize() = WidgetReceiver.refreshWidgets()

        fun updateWidgets() {
            val ctx = App.instance.applicationContext
            val widgetManager = AppWidgetManager.getInstance(ctx)
            val widgetIds = widgetManager.getAppWidgetIds(ComponentName(ctx, WidgetReceiver::class.java))
            // Unlike refreshWidgets, skips drawing when no widget is placed, so no player state is
            // read.
            if (widgetIds.isNotEmpty()) {
                WidgetReceiver.renderWidgets(ctx, widgetManager, widgetIds)
            }
        }
    }
}
