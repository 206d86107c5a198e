/*
 * IntentService that runs App.backgroundStartup on its worker thread for each intent, ignoring the
 * intent's content.
 */
package android.radioparadise.com.core.service

import android.app.IntentService
import android.content.Intent
import android.radioparadise.com.core.app.App

class StartupService : IntentService("startup_service_intent") {
    override fun onHandleIntent(intent: Intent?) {
        App.instance.backgroundStartup()
    }
}
