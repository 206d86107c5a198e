/*
 * Sets up the application process at launch. onCreate registers this object for process lifecycle
 * events, publishes the instance and audio manager in the companion, and initializes Paper. It
 * then starts StartupService, and if that start throws IllegalStateException it runs
 * backgroundStartup on the current thread instead. backgroundStartup sets up casting, the network
 * receiver and the downloader, then runs initializeApplication before updateDb, loads the account,
 * and only then sets InitializationComplete. The app counts as ready only when
 * InitializationComplete and ReadyForCommands are both true, and ReadyForCommands is set through
 * setAccountReady.
 */
package android.radioparadise.com.core.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.radioparadise.com.core.arch.PeriodicDownloader
import android.radioparadise.com.core.chromecast.ChromecastManager
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.core.managers.ChannelManager
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.QAccount
import android.radioparadise.com.core.managers.WidgetUpdater
import android.radioparadise.com.core.receiver.NetworkReceiver
import android.radioparadise.com.core.service.StartupService
import android.radioparadise.com.core.slideshow.SlideCacheManager
import android.radioparadise.com.core.workers.CacheManager
import cleanup.DataCleaner
import dispatch.DispatcherHolder
import download.Downloader
import download.DownloaderConfig
import migration.Migrations
import app.download.CastHelper
import app.download.PlaybackController
import app.util2.CacheDirs
import app.util2.DeviceFlags
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import io.paperdb.Paper

/**
 * Android Application class, where all the initialization work begins
 */
class App : Application(), LifecycleObserver {

    /**
     * Held on the instance so that backgroundStartup can enable it through
     * instance.networkReceiver.
     */
    internal val networkReceiver = NetworkReceiver()


    /**
     * Called when the application is launched.
     * Initiate essential settings, receiver objects and initialization startup
     */
    override fun onCreate() {
        super.onCreate()

        // Registering here makes the ON_START and ON_STOP handlers below fire for the whole
        // process, not for a single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Must be assigned before backgroundStartup can run, because it reaches the receiver,
        // initializeApplication and updateDb through instance.
        instance = this
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Paper has to be initialized before updateDb writes the migrated account with
        // Paper.book().
        Paper.init(this)

        val startupIntent = Intent(this, StartupService::class.java)
        try {
            startService(startupIntent)
        } catch(stateException: IllegalStateException){
            // startService throws IllegalStateException when the app is not allowed to start a
            // background service, so the same startup work then runs directly on this thread.
            backgroundStartup()
        }
    }

    /**
     * Initializes classes and processes needed at startup
     */
    fun backgroundStartup() {
        CastHelper.initialize(this)
        CastHelper.handleEvent("App Init")

        instance.networkReceiver.enable(this)

        val cfg = DownloaderConfig.Builder(this)
                .setConcurrency(4)
                .setRetries(1)
                .build()
        // The downloader is started with at most 4 concurrent downloads and 1 retry each.
        Downloader.getInstance().start(cfg)

        // updateDb runs after initializeApplication, so on a first run its cache clearing and
        // buffer settings act on state that CacheManager and the cache dirs have already loaded.
        instance.initializeApplication()
        instance.updateDb()

        AccountManager.loadAccount()
        // Set only after the account is loaded. isReady still reports false until
        // setAccountReady(true) is also called.
        InitializationComplete = true

        // Chromecast is set up only when DispatcherHolder reports it is enabled.
        if(DispatcherHolder.isEnabled()) ChromecastManager.initialize(this)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded(){
    }

    /**
     * Stops playback when a Fire TV device sends the app to the background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded(){
        // Only Fire TV devices stop the stream here; on other devices playback continues in the
        // background.
        if (DeviceFlags.isFireTv()) {
            PlaybackController.stopStream(true)
        }
    }



    /**
     * Start initialize managers and loading the saved prefs
     */
    fun initializeApplication(){
        // Migrations run first, so every manager below loads state that is already migrated.
        Migrations.run()

        CacheDirs.INSTANCE.initCacheDirs()
        PlayerManager.initialize()
        CacheManager.loadState()
        DataCleaner.refresh()
        ChannelManager.loadState()
        SlideCacheManager.reload()
        WidgetUpdater.initialize()
        // Schedules the periodic downloads
        PeriodicDownloader.Scheduler.schedule()
    }

    /**
     * Migrates the old shared prefs into the new prefs and database
     */
    fun updateDb() {

        // A version of 0 means the legacy preferences were never migrated. Because version is set
        // to 1 unconditionally below, this block is skipped on every later call.
        if(UserPrefs.version == 0) {

            CacheDirs.INSTANCE.clearCacheDirs()

            // The legacy values are read from the default shared preferences. Missing strings
            // become "" and missing booleans take the defaults given.
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance.applicationContext)

            // This is for the account
            val account = QAccount(
                    username = prefs.getString("pref_username", "").toString(),
                    user_id = prefs.getString("pref_user_id", "").toString(),
                    passwd = prefs.getString("pref_passwd", "").toString(),
            )

            Paper.book().write("account", account)

            UserPrefs.autoplay = prefs.getBoolean("pref_autoplay", false)
            UserPrefs.kenBurns = prefs.getBoolean("pref_ken_burns_effect", true)

            // pref_mobiledata, which defaults to true, maps to 1, and false maps to 0. The result
            // is passed as the last argument of setBufferSettings.
            val networkType = if(prefs.getBoolean("pref_mobiledata", true)) 1 else 0
            CacheManager.setBufferSettings(0, 2, 1, networkType)
        }

        // setting the version
        UserPrefs.version = 1
    }

    companion object {

        lateinit var audioManager: AudioManager

        lateinit var instance: App

        /**
         * Volatile so that a value written by the startup thread is seen by other threads that
         * poll these flags.
         */
        @Volatile
        var InitializationComplete = false
            /**
             * Only App can change this flag, and only backgroundStartup sets it.
             */
            private set
        @Volatile
        var ReadyForCommands = false

        @JvmName("currentApp")
        fun getInstance(): App = instance

        /** Called once the account is authenticated; from then on the app takes commands. */
        fun setAccountReady(ready: Boolean) {
            ReadyForCommands = ready
        }

        /**
         * Both flags must be true. For example, finished initialization with an account that is
         * not yet ready still returns false.
         */
        fun isReady(): Boolean = InitializationComplete && ReadyForCommands
    }

}
