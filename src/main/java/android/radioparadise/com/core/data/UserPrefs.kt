package android.radioparadise.com.core.data

import android.content.Context
import android.content.SharedPreferences
import android.radioparadise.com.core.app.App
import androidx.preference.PreferenceDataStore

/**
 * The user's settings, kept in the app's "user_prefs" shared preferences. The settings screens
 * read and write the same values through dataStore().
 */
object UserPrefs {
    private val prefs: SharedPreferences
        get() = App.instance.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    private val store = object : PreferenceDataStore() {
        override fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
        override fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)
        override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
        override fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)
    }

    val instance get() = this

    fun dataStore(): PreferenceDataStore = store

    var version: Int
        get() = prefs.getInt("version", 0)
        set(value) = prefs.edit().putInt("version", value).apply()

    var autoplay: Boolean
        get() = prefs.getBoolean("pref_autoplay", false)
        set(value) = prefs.edit().putBoolean("pref_autoplay", value).apply()

    var kenBurns: Boolean
        get() = prefs.getBoolean("pref_ken_burns_effect", true)
        set(value) = prefs.edit().putBoolean("pref_ken_burns_effect", value).apply()

    var storagePath: String
        get() = prefs.getString("storage_path", "") ?: ""
        set(value) = prefs.edit().putString("storage_path", value).apply()

    fun getStorageLocation(): String = storagePath

    fun setStorageLocation(path: String) {
        storagePath = path
    }

    /** Sleep timer length in minutes; 0 until the user sets one. */
    var sleepTimer: Int
        get() = prefs.getInt("sleep_timer", 0)
        set(value) = prefs.edit().putInt("sleep_timer", value).apply()

    /** When the armed sleep timer runs out (milliseconds), 0 when none is armed. */
    var sleepAt: Long
        get() = prefs.getLong("sleep_at", 0L)
        set(value) = prefs.edit().putLong("sleep_at", value).apply()

    fun getSleepTimerMinutes(): Int = sleepTimer

    /** Stores the length and arms the timer to run out that many minutes from now. */
    fun setSleepTimerMinutes(minutes: Int) {
        sleepTimer = minutes
        sleepAt = System.currentTimeMillis() + minutes * 60_000L
    }

    fun getCacheDurationProgress(): Int = prefs.getInt("cache_duration_progress", 3)

    fun setCacheDurationProgress(progress: Int) = prefs.edit().putInt("cache_duration_progress", progress).apply()

    fun getCacheOptionIndex(): Int = prefs.getInt("cache_option_index", 0)

    fun setCacheOptionIndex(index: Int) = prefs.edit().putInt("cache_option_index", index).apply()

    fun getCacheChannel(): String = prefs.getString("cache_channel", "0") ?: "0"

    fun setCacheChannel(chan: String) = prefs.edit().putString("cache_channel", chan).apply()

    fun isBurnInProtectionEnabled(): Boolean = prefs.getBoolean("pref_burn_in_protection", false)

    fun isClockEnabled(): Boolean = prefs.getBoolean("pref_clock", false)

    fun isOverlayDisplayEnabled(): Boolean = prefs.getBoolean("pref_overlay_display", false)

    fun keepScreenOnPhone(): Boolean = prefs.getBoolean("pref_keep_screen_on_phone", false)

    fun keepScreenOnTablet(): Boolean = prefs.getBoolean("pref_keep_screen_on_tablet", false)

    fun isWelcomeDismissed(): Boolean = hasStartedPlayback()

    fun hasStartedPlayback(): Boolean = prefs.getBoolean("started_playback", false)

    fun setStartedPlayback(started: Boolean) = prefs.edit().putBoolean("started_playback", started).apply()
}
