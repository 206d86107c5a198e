package util

import android.content.Context
import android.os.Process

/**
 * Decides which apps may browse the media: this app, the system, and the known car and assistant
 * clients when the calling uid really owns that package.
 */
class PackageValidator(context: Context) {
    private val packageManager = context.packageManager

    fun validate(context: Context, callingPackage: String, callingUid: Int): Boolean {
        // This app and the system pass without any package check.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) return true
        // A uid with no packages gives null here, and the caller is refused.
        val owned = packageManager.getPackagesForUid(callingUid)?.contains(callingPackage) ?: false
        // Both must hold, so a known name claimed by another uid is refused.
        return owned && callingPackage in KNOWN_CLIENTS
    }

    companion object {
        private val KNOWN_CLIENTS = setOf(
            "com.google.android.projection.gearhead",
            "com.google.android.autosimulator",
            "com.android.car.media",
            "com.google.android.carassistant",
            "com.google.android.googlequicksearchbox",
            "com.google.android.wearable.app"
        )
    }
}
