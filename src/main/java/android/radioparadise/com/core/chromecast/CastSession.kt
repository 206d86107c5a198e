package android.radioparadise.com.core.chromecast

import android.radioparadise.com.core.app.App
import app.dispatch.ActionDispatcher
import com.google.android.gms.cast.framework.CastContext

/**
 * Ends the current cast session, so playback comes back to this device.
 */
object CastSession {
    fun disconnect() {
        ActionDispatcher.instance.post {
            CastContext.getSharedInstance(App.instance.applicationContext).sessionManager.endCurrentSession(true)
        }
    }
}
