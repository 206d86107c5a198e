/*
 * Singleton whose initialize and handleEvent both have empty bodies, so calling either one does
 * nothing.
 */
package app.download

import android.content.Context

object CastHelper {

    fun initialize(context: Context) {

    }

    fun handleEvent(event: String) {

    }
}
