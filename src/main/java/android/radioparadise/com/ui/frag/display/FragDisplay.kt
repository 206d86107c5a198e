/*
 * Shows the now-playing screen: cover art, artist and title, rating, play/skip controls and a cast
 * button, plus a full-screen slide view with a clock in overlay mode. Display states are observed
 * from NowPlayingViewModel in onCreate, and each one runs updatePlayButton and then updateDisplay.
 * Views are bound in onViewCreated, and onResume and onPause pair up the keep-screen-on flag, the
 * cast state listener, the burn-in helper and the 15-second slide refresh loop. In overlay mode
 * each touch posts a short debounced runnable that restarts a 9-second timer, and when that timer
 * fires the burn-in helper is started and isFocusReady is cleared.
 */
package android.radioparadise.com.ui.frag.display

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.radioparadise.com.R
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.views.TouchLinearLayout
import android.radioparadise.com.dialogs.confirm.DlgSongInfo
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.mediarouter.app.MediaRouteButton
import androidx.navigation.NavHost

import app.media.BluetoothCommander

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.squareup.picasso.Picasso

import playback.PlaybackManager
import media.RatingDisplayFactory

import mehdi.sakout.fancybuttons.FancyButton

import nowplaying.DisplayState
import app.nowplaying.NowPlayingViewModel

import app.download.NetworkStateHolder
import app.download.PlaybackController

import dispatch.DispatcherHolder

import slides.BurnInHelper
import slides.SlideHelper

import timber.log.Timber

import tooltip.TooltipHelper

import touch.TouchOverlayListener

import app.util2.DeviceFlags
import app.util2.LoginLauncher
import app.util2.RandomPicker

/**
 * Implements TouchOverlayListener so the touch overlay can report touches through
 * onOverlayTouched; the view is registered as a listener only in overlay mode.
 */
class FragDisplay : Fragment(), TouchOverlayListener {
    lateinit var btn_play: FancyButton

    lateinit var btn_skip: FancyButton

    lateinit var btn_music: FancyButton

    lateinit var btn_cache: FancyButton

    lateinit var btn_rating: FancyButton

    lateinit var btn_songArtistTitle: FancyButton

    lateinit var btnCast: MediaRouteButton

    lateinit var img_cover: ImageView

    lateinit var txt_bottom_artist: TextView

    lateinit var txt_bottom_title: TextView

    lateinit var txt_overlay_song_artist: TextView

    lateinit var txt_overlay_song_title: TextView

    lateinit var txt_rating: TextView

    lateinit var txtWelcome: AppCompatTextView

    lateinit var img_slide: FrameLayout

    lateinit var txt_playlist_option: TextView
    /**
     * This field and the ones through clockWrapper, except touch_overlay, are bound only when
     * isOverlayMode is true, so any code reading them must first check isOverlayMode.
     */
    lateinit var img_logo_notext_wrapper: LinearLayout
    lateinit var ll_bottom_info_wrapper: LinearLayout
    lateinit var ll_wrapper_overlay: LinearLayout
    lateinit var clock: TextClock
    lateinit var wrapper_overlay_top: LinearLayout
    lateinit var img_logo_notext: ImageView
    lateinit var wrapper_overlay_bottom: ConstraintLayout
    lateinit var touch_overlay: TouchLinearLayout
    lateinit var clockWrapper: LinearLayout
    /**
     * Side that the logo and bottom texts are aligned to; it flips between LEFT and RIGHT in
     * updateBurnIn, and the clock wrapper always takes the opposite side.
     */
    private var gravity: Int = Gravity.LEFT
    /**
     * Counts updateBurnIn calls since the last flip; the flip happens on the call that finds it
     * above 20, that is once every 22 calls.
     */
    private var burnInCounter: Int = 0

    /**
     * True while the controls count as active. Outside overlay mode it is set once and stays true.
     * In overlay mode updateFocusState sets it and startBurnInTimer clears it.
     */
    var isFocusReady: Boolean = false
        private set
    /**
     * Created on the main looper in onCreate; it carries the touch debounce runnable and the hide
     * timer, while handler carries only the slide refresh loop.
     */
    private var mainHandler: Handler? = null
    private var castContext: CastContext? = null
    private var castStateListener: CastStateListener? = null

    private var tutorialPrompt: IntroductoryOverlay? = null

    /**
     * Bound to the looper of the thread that creates the fragment; it is used only to post and
     * remove refreshRunnable.
     */
    private val handler = Handler()
    /**
     * Starts true and is reset to true in onPause. On the next update, a stopped state therefore
     * counts as a change in updateDisplay case C.
     */
    private var lastPlayingState = true
    /**
     * The value -2 means no state has been processed yet, and updateDisplay skips the overlay
     * slides while it holds. After the first state it becomes the song id, or -1 when there is
     * none.
     */
    private var lastSongId = "-2"
    /**
     * Guards scheduleRefresh against posting refreshRunnable twice, which would double the refresh
     * rate.
     */
    private var isRefreshScheduled = false
    /**
     * Set when updateDisplay has drawn the overlay and cleared in onPause. onResume redraws the
     * overlay from the cached displayState only while it is false.
     */
    private var overlayShown = false
    private var isOverlayMode = false
    private var displayState: DisplayState? = null

    private var burnInHelper: BurnInHelper? = null

    /**
     * Reposts itself after every run, so once started it refreshes every 15 seconds until
     * cancelRefresh removes it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshSlide()
            handler.postDelayed(this, 15000)
        }
    }

    /**
     * Scoped to this fragment and created on first access, which happens in onCreate when the
     * observer is attached.
     */
    private val viewModel: NowPlayingViewModel by lazy {
        ViewModelProviders.of(this).get(NowPlayingViewModel::class.java)
    }

    /**
     * With burn-in protection on, the layout is shifted sideways periodically. When refreshSlide
     * is the only caller, one call every 15 s gives 22 calls × 15 s = 330 s between flips.
     */
    fun updateBurnIn() {
        if (!UserPrefs.isBurnInProtectionEnabled()) return
        Timber.d("BURNIN")

        if (burnInCounter > 20) {
            burnInCounter = 0
            // Text and logo move to the right while the clock moves to the left, and the reverse
            // on the next flip, so the two never share a side.
            if (gravity == Gravity.LEFT) {
                gravity = Gravity.RIGHT
                clockWrapper.gravity = Gravity.LEFT
            } else {
                gravity = Gravity.LEFT
                clockWrapper.gravity = Gravity.RIGHT
            }
            img_logo_notext_wrapper.gravity = gravity
            txt_bottom_title.gravity = gravity
            txt_bottom_artist.gravity = gravity
        } else {
            burnInCounter++
        }
    }

    /**
     * Overlay-only, which also keeps updateBurnIn away from the overlay-only views when they are
     * not bound.
     */
    fun refreshSlide() {
        if (!isOverlayMode) return
        updateBurnIn()
        val state = displayState
        // The slide changes while playback is stopped, or on every tick when burn-in protection is
        // on. With no state yet, it changes only if protection is on, and then it is passed a null
        // songblock and playing=false.
        if ((state != null && !state.isPlaying()) || UserPrefs.isBurnInProtectionEnabled()) {
            SlideHelper.updateSlide(
                activity,
                img_slide,
                state?.songblock(),
                state != null && state.isPlaying()
            )
        }
    }

    fun clearKeepScreenOn() {
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Adds the flag only when the preference for the current layout type is on. onPause clears the
     * flag unconditionally, so every resume re-applies it.
     */
    fun applyKeepScreenOn() {
        if ((DeviceFlags.usesTabletLayout() && UserPrefs.keepScreenOnTablet()) ||
            (DeviceFlags.usesPhoneLayout() && UserPrefs.keepScreenOnPhone())
        ) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Returns without doing anything when there is no song info, during a station break, or for a
     * stub entry. Otherwise, on a non-TV device with a connection, it navigates to the song info
     * destination, and in every other case it shows DlgSongInfo.
     */
    private fun openSongInfo() {
        if (displayState?.songInfo() == null ||
            displayState?.songInfo()?.isStationBreak == true
        ) return
        if (displayState?.songInfo() == null ||
            displayState?.songInfo()?.stub == true
        ) return

        // Casting activity to NavHost requires the hosting activity to implement it; otherwise the
        // cast throws ClassCastException.
        if (!DeviceFlags.isTelevision() && NetworkStateHolder.isConnected()) {
            (activity as NavHost).navController.navigate(R.id.nav_songinfo)
        } else {
            val fm: FragmentManager = requireActivity().supportFragmentManager
            DlgSongInfo.create(displayState!!.songInfo()!!).show(fm, "songinfo")
        }
    }

    /**
     * Shows the cast intro only when a cast context exists, no intro is currently showing, and the
     * cast button is visible. It is called from onResume and again whenever the cast state reports
     * devices.
     */
    private fun showCastTutorial() {
        if (castContext != null && tutorialPrompt == null &&
            btnCast.visibility == View.VISIBLE
        ) {
            Handler().post { showCastIntro() }
        }
    }

    private fun showCastIntro() {
        // The reference is kept so showCastTutorial will not build a second overlay while one is
        // showing; setSingleTime asks the Cast framework to show this intro only once.
        tutorialPrompt = IntroductoryOverlay.Builder(
            requireActivity(),
            btnCast
        )
            .setTitleText(getString(R.string.cast_intro))
            .setOverlayColor(R.color.cast_intro_overlay)
            .setSingleTime()
            .setOnOverlayDismissedListener {
                tutorialPrompt = null
            }
            .build()
        tutorialPrompt!!.show()
    }

    /**
     * Runs on each debounced overlay touch. On TV the play button is focused only on the first
     * touch after the controls went inactive. The flag is then marked ready and the burn-in helper
     * is cancelled.
     */
    private fun updateFocusState() {
        if (!isOverlayMode) return

        if (DeviceFlags.isTelevision()) {
            // On TV the play button takes focus for D-pad input the first time the overlay appears
            if (!isFocusReady) {
                btn_play.requestFocus()
            }
        }

        isFocusReady = true

        burnInHelper?.cancel()

    }

    fun scheduleRefresh() {
        if (isRefreshScheduled) return
        handler.postDelayed(refreshRunnable, 15_000)
        isRefreshScheduled = true
    }

    fun cancelRefresh() {
        isRefreshScheduled = false
        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * Restarts the inactivity window. Touches at t=0 s and t=5 s leave a single hide runnable that
     * fires at t=14 s and, if the controls are still ready, starts the burn-in helper with a 2000
     * ms delay.
     */
    private fun scheduleClockReset() {
        if (!isOverlayMode) return
        updateFocusState()

        hideRunnable?.let { mainHandler?.removeCallbacks(it) }
        hideRunnable = Runnable {
            if (isFocusReady) {
                startBurnInTimer(2_000)
            }
        }
        mainHandler?.postDelayed(hideRunnable!!, 9000)
    }

    /**
     * Clearing isFocusReady first means the next touch passes through updateFocusState's
     * first-time branch again and refocuses the play button on TV.
     */
    private fun startBurnInTimer(delay: Int) {
        isFocusReady = false
        burnInHelper?.start(delay)
    }

    /**
     * Debounces touches: each touch replaces the pending runnable, so a burst of touches within 20
     * ms results in one scheduleClockReset call.
     */
    override fun onOverlayTouched() {
        if (isOverlayMode) {
            focusRunnable?.let { mainHandler?.removeCallbacks(it) }
            focusRunnable = Runnable {
                scheduleClockReset()
            }
            mainHandler?.postDelayed(focusRunnable!!, 20)
        }
    }

    private fun bindTouchOverlay() {
        touch_overlay.setTouchOverlayListener(this)
    }

    /**
     * Removes both pending runnables and drops their references. onPause calls it so that no hide
     * or focus work runs while paused.
     */
    private fun cancelPendingTasks() {
        if (focusRunnable != null) {
            mainHandler?.removeCallbacks(focusRunnable!!)
            focusRunnable = null
        }
        if (hideRunnable != null) {
            mainHandler?.removeCallbacks(hideRunnable!!)
            hideRunnable = null
        }
    }

    /**
     * The stop icon shows while playing and the play icon while stopped. Background and focus
     * colours are set only off TV, so TV layouts keep the colours from their layout.
     */
    fun updatePlayButton(displayState: DisplayState) {
        if (displayState.isPlaying()) {
            btn_play.setIconResource(R.drawable.ic_stop)
            if (!DeviceFlags.isTelevision()) {
                btn_play.setBackgroundColor(-0xcccccd)
                btn_play.setFocusBackgroundColor(-0x616162)
            }
        } else {
            btn_play.setIconResource(R.drawable.ic_play)
            if (!DeviceFlags.isTelevision()) {
                btn_play.setBackgroundColor(-0xbb66bc)
                btn_play.setFocusBackgroundColor(-0xb738b8)
            }
        }
    }

    /**
     * Kept as fields so a newer post, or cancelPendingTasks, can remove the pending instance.
     */
    private var focusRunnable: Runnable? = null
    private var hideRunnable: Runnable? = null

    /**
     * Always updates the bottom texts, cover, channel, rating and welcome banner. The overlay
     * slides are updated only in overlay mode after the first state has been seen.
     */
    fun updateDisplay(displayState: DisplayState) {
        txt_bottom_artist.text = displayState.songInfo()?.artist
        txt_bottom_title.text = displayState.songInfo()?.title

        // The slide is chosen in the first matching case: A when the container is empty, B when
        // the song id changed, and C when only the playing state changed. A stopped state in case
        // C goes through refreshSlide instead of showing the next slide directly. If nothing
        // changed, the slide is left as it is.
        if (isOverlayMode && lastSongId != "-2") {
            overlayShown = true
            txt_overlay_song_artist.text = displayState.songInfo()?.artist
            txt_overlay_song_title.text = displayState.songInfo()?.title
            if (img_slide.childCount == 0) {
                Timber.d("STATE_CHANGE A: ")
                if (displayState.isPlaying()) {
                    SlideHelper.showCurrentSlide(activity, img_slide, displayState.songblock())
                } else {
                    SlideHelper.showNextSlide(activity, img_slide, displayState.songblock())
                }
            } else if (lastSongId != displayState.songInfo()?.song_id) {
                Timber.d("STATE_CHANGE B")
                if (displayState.isPlaying()) {
                    SlideHelper.showCurrentSlide(activity, img_slide, displayState.songblock())
                } else {
                    SlideHelper.showNextSlide(activity, img_slide, displayState.songblock())
                }
            } else if (lastPlayingState != displayState.isPlaying()) {
                Timber.d("STATE_CHANGE C")
                if (displayState.isPlaying()) {
                    SlideHelper.showCurrentSlide(activity, img_slide, displayState.songblock())
                } else {
                    refreshSlide()
                }
            }
        }


        // Recorded after the comparison above, so case C compares the incoming state with the
        // previous one.
        lastPlayingState = displayState.isPlaying()

        val sd = displayState.songData()
        Timber.d("Cover sd: %s ", sd?.large_cover)

        // With no song info or an empty cover URL, tablets get a random default image and other
        // layouts get the state's placeholder. Otherwise, embedded base64 cover data takes
        // precedence over loading the URL.
        if (displayState.songInfo() == null || displayState.songInfo()!!.cover == "") {
            if (DeviceFlags.usesTabletLayout()) {
                img_cover.setImageResource(RandomPicker.defaultId())
            } else {
                img_cover.setImageResource(displayState.placeholderId())
            }
        } else {
            if (displayState.songData() != null && displayState.songData()!!.cover_base64 != null) {
                val bytes = Base64.decode(displayState.songData()!!.cover_base64, Base64.DEFAULT)
                // BitmapFactory returns null for bytes it cannot decode, and the view is then left
                // with no image.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                img_cover.setImageBitmap(bmp)
            } else {
                if (displayState.songInfo()?.cover != null && displayState.songInfo()?.cover != "") {
                    // Picasso fits the image to the view's size and shows the placeholder until
                    // the load finishes.
                    Picasso.get().load(displayState.songInfo()?.cover).fit().placeholder(displayState.placeholderId()).into(img_cover)
                }
            }
        }

        if (displayState.songblock() != null && displayState.songblock()!!.groupSongblockId === "cache-ahead") {
            displayState.playbackInfo().songBlock.cached
        }

        // Falls back to an empty string so no stale channel title is left from an earlier song.
        txt_playlist_option.text =
            displayState.songInfo()?.channel?.title ?: ""

        // The rating icon tint and the text come from the same display value, which is built from
        // the song data, possibly null.
        RatingDisplayFactory.fromSongData(displayState.songData()).let { dv ->
            btn_rating.iconImageObject.setColorFilter(dv.color())
            txt_rating.text = dv.text()
        }

        // Moving off -2 here is what lets the next call update the overlay slides.
        lastSongId = (displayState.songInfo()?.song_id) ?: "-1"
        // Re-evaluated on every state, so the banner hides on the next update after the preference
        // is set.
        if (!UserPrefs.isWelcomeDismissed()) {
            txtWelcome.visibility = View.VISIBLE
        } else {
            txtWelcome.visibility = View.GONE
        }
    }

    /**
     * mainHandler is created before the observer is attached, so the touch and hide timers have a
     * handler as soon as updates arrive. Each state is cached in displayState for later use by
     * onResume, openSongInfo and the rating button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("FRAGD oncreate")
        mainHandler = Handler(Looper.getMainLooper())

        viewModel.displayStates().observe(this) { displayState ->
            Timber.d("DisplayState: %s", displayState.songblock()?.positionSongInfo?.artist)
            this.displayState = displayState
            updatePlayButton(displayState)
            updateDisplay(displayState)
        }
    }

    /**
     * isOverlayMode is fixed here, before onViewCreated and onResume read it, and requires a
     * tablet layout as well as the overlay preference. One of four layouts is chosen by TV and
     * overlay mode.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        var view: View?
        Timber.d("FRAGD oncreateView")

        isOverlayMode = DeviceFlags.usesTabletLayout() && UserPrefs.isOverlayDisplayEnabled()
        // Outside overlay mode there is no hide timer to clear the flag, so it is set once here.
        if (!isOverlayMode) {
            isFocusReady = true
        }

        if (DeviceFlags.isTelevision() && isOverlayMode) {
            view = inflater.inflate(R.layout.frag_display_tv_overlay, container, false)
        } else if (DeviceFlags.isTelevision()) {
            view = inflater.inflate(R.layout.frag_display_tv, container, false)
        } else if (isOverlayMode) {
            view = inflater.inflate(R.layout.frag_display_overlay, container, false)
        } else {
            view = inflater.inflate(R.layout.frag_display, container, false)
        }

        return view
    }

    /**
     * Tears down in an order that stops every timer before the burn-in helper is released.
     * overlayShown and lastPlayingState are reset so the next resume redraws the overlay;
     * lastSongId is kept.
     */
    override fun onPause() {
        Timber.d("FRAGD ONPAUSE")

        clearKeepScreenOn()
        cancelPendingTasks()

        burnInHelper?.release()

        cancelRefresh()
        overlayShown = false
        lastPlayingState = true
        if (DispatcherHolder.isCastAvailable()) {
            if (castContext != null) {
                // castStateListener is only assigned in onResume when casting is available, matching
                // this guard.
                castContext!!.removeCastStateListener(castStateListener!!)
            }
        }

        super.onPause()
    }

    /**
     * Re-applies what onPause undid: the screen-on flag, the cast listener, the burn-in helper,
     * the hide timer and the refresh loop. The play button takes focus on each resume.
     */
    override fun onResume() {
        super.onResume()
        if (!isOverlayMode) isFocusReady = true
        applyKeepScreenOn()
        btn_play.requestFocus()
        Timber.d("FRAGD onRESUME")
        val castButton = requireView().findViewById<MediaRouteButton>(R.id.btnCast)
        // Any exception while setting up the cast state leaves the cast button invisible rather
        // than failing the resume.
        try {
            if (DispatcherHolder.isCastAvailable()) {
                castContext = CastContext.getSharedInstance(requireActivity())
                // INVISIBLE is used rather than GONE, so the button keeps its space in the layout
                // while no devices are available.
                if (castContext!!.castState == CastState.NO_DEVICES_AVAILABLE) {
                    castButton.visibility = View.INVISIBLE
                } else {
                    castButton.visibility = View.VISIBLE
                }
                // When devices appear, the listener also tries the cast intro, because the button
                // may have been hidden when onResume first checked.
                castStateListener = CastStateListener { castState ->
                    if (castState != CastState.NO_DEVICES_AVAILABLE) {
                        castButton.visibility = View.VISIBLE
                        showCastTutorial()
                    } else {
                        castButton.visibility = View.INVISIBLE
                    }
                }

                castContext!!.addCastStateListener(castStateListener!!)
            } else {
                castButton.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            castButton.visibility = View.INVISIBLE
        }

        if (!PlaybackManager.state.value.isActive()) {
            BluetoothCommander.postCreateMediaSession()
        }
        showCastTutorial()

        if (isOverlayMode) {
            // Only made visible when the clock preference is on; it is never hidden here.
            val clock = requireView().findViewById<TextClock>(R.id.clock)
            if (UserPrefs.isClockEnabled()) {
                clock.visibility = View.VISIBLE
            }

            // A new helper is made on every resume because onPause released the previous one. It
            // must be attached before scheduleClockReset can start it.
            burnInHelper = BurnInHelper()

            burnInHelper?.attach(
                mainHandler,
                wrapper_overlay_bottom,
                img_logo_notext,
                wrapper_overlay_top,
                ll_bottom_info_wrapper,
                clock,
                ll_wrapper_overlay
            )

            scheduleClockReset()

            // Redraws from the cached state when the overlay has not been drawn since the last
            // pause, without waiting for a new state.
            if (!overlayShown && displayState != null) {
                updateDisplay(displayState!!)
            }
        }

        scheduleRefresh()
    }

    /**
     * Views are bound here after onCreateView has set isOverlayMode, which decides whether the
     * overlay-only views are looked up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("FRAGD VIEW CREATED::")
        btn_play = view.findViewById(R.id.btn_play)
        btn_skip = view.findViewById(R.id.btn_skip)
        btn_music = view.findViewById(R.id.btn_music)
        btn_cache = view.findViewById(R.id.btn_cache)
        btn_rating = view.findViewById(R.id.btn_rating)
        btn_songArtistTitle = view.findViewById(R.id.btn_songArtistTitle)
        btnCast = view.findViewById(R.id.btnCast)
        img_cover = view.findViewById(R.id.img_cover)
        txt_rating = view.findViewById(R.id.txt_rating)
        touch_overlay = view.findViewById(R.id.touch_overlay)
        txt_bottom_artist = view.findViewById(R.id.txt_bottom_artist)
        txt_bottom_title = view.findViewById(R.id.txt_bottom_title)
        txt_overlay_song_artist = view.findViewById(R.id.txt_overlay_song_artist)
        txt_overlay_song_title = view.findViewById(R.id.txt_overlay_song_title)
        img_slide = view.findViewById(R.id.img_slide)
        img_cover = view.findViewById(R.id.img_cover)
        txt_playlist_option = view.findViewById(R.id.txt_playlist_option)
        txtWelcome = view.findViewById(R.id.txtWelcome)

        if (isOverlayMode) {
            img_logo_notext = view.findViewById(R.id.img_logo_notext)
            img_logo_notext_wrapper = view.findViewById(R.id.img_logo_notext_wrapper)
            clock = view.findViewById(R.id.clock)
            wrapper_overlay_top = view.findViewById(R.id.wrapper_overlay_top)
            wrapper_overlay_bottom = view.findViewById(R.id.wrapper_overlay_bottom)
            ll_bottom_info_wrapper = view.findViewById(R.id.ll_bottom_info_wrapper)
            ll_wrapper_overlay = view.findViewById(R.id.ll_wrapper_overlay)
            clockWrapper = view.findViewById(R.id.clockWrapper)
        }

        // Play toggles playback and skip moves to the next song through PlaybackController; the
        // button icons change only when the next display state arrives.
        btn_play.setOnClickListener { v: View? ->
            Timber.d("clickity click play")
            PlaybackController.togglePlayStop()
        }

        btn_skip.setOnClickListener { v: View? ->
            Timber.d("clickity click skip")
            PlaybackController.skipSong()
        }

        btn_music.setOnClickListener { v: View? ->
            TooltipHelper.show(
                requireContext(),
                v!!
            )
        }

        btn_cache.setOnClickListener { v: View? ->
            (activity as NavHost).navController.navigate(R.id.nav_playlist)
        }

        // btnLeft is a FancyButton in the TV layouts and an image button in the others, so it is
        // looked up with a different type while doing the same navigation.
        if (DeviceFlags.isTelevision()) {
            val ibLeft = requireView().findViewById<FancyButton>(R.id.btnLeft)
            ibLeft.setOnClickListener { v: View? ->
                (activity as NavHost).navController.navigate(R.id.nav_dashboard)
            }
        } else {
            val ibLeft = requireView().findViewById<AppCompatImageButton>(R.id.btnLeft)
            ibLeft.setOnClickListener { v: View? ->
                (activity as NavHost).navController.navigate(R.id.nav_dashboard)
            }
        }

        // Opens the login launcher only for rateable songs; the host context must be an
        // AppCompatActivity.
        btn_rating.setOnClickListener { v: View? ->
            if (displayState?.songInfo() != null && displayState?.songInfo()?.isRateable == true) {
                val supportFragmentManager: FragmentManager =
                    (this.context as AppCompatActivity).supportFragmentManager
                LoginLauncher.launch(
                    supportFragmentManager,
                    displayState?.songInfo()!!, true
                )
            }
        }

        btn_songArtistTitle.setOnClickListener { v: View? -> openSongInfo() }

        img_cover.setOnClickListener { v: View? -> openSongInfo() }

        if (isOverlayMode) {
            bindTouchOverlay()
        }

        // Failures in cast setup are ignored, leaving castContext as it was; onResume queries the
        // shared instance again anyway.
        if (DispatcherHolder.isCastAvailable()) {
            try {
                CastButtonFactory.setUpMediaRouteButton(requireActivity().applicationContext, btnCast)
                castContext = CastContext.getSharedInstance(
                    App.instance.applicationContext
                )
            } catch (e: Exception) {
            }
        }

        // On TV, focusing the rating button swaps in the focused icon and hides the rating text;
        // losing focus restores both.
        if (DeviceFlags.isTelevision()) {
            btn_rating.onFocusChangeListener =
                View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                    if (hasFocus) {
                        (v as FancyButton).setIconResource(R.drawable.ic_rating_focused)
                        txt_rating.visibility = View.INVISIBLE
                    } else {
                        (v as FancyButton).setIconResource(R.drawable.ic_rating)
                        txt_rating.visibility = View.VISIBLE
                    }
                }
        }
    }

    /**
     * Runs after onViewCreated, so the view model is asked to refresh once the views are bound.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        viewModel.refreshState()
    }

    companion object {
    }
}
