package slides

import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.slideshow.Slide
import android.radioparadise.com.core.slideshow.SlideCacheManager
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Fills the overlay's slide frame with one ImageView showing a slide from the slideshow cache
 * (SlideCacheManager), which cycles through the downloaded slides; with the Ken Burns setting on,
 * the slide slowly zooms.
 */
object SlideHelper {
    /** Shorter than Now Playing's 15 s slide refresh, so each slide rests before the next one. */
    private const val KEN_BURNS_MILLIS = 10_000L

    /**
     * Shared by every caller, since this is an object. It lets a rebuilt frame show the same slide
     * again.
     */
    private var currentSlide: Slide? = null

    /** Periodic refresh: moves on to the next slide. */
    fun updateSlide(activity: FragmentActivity?, frame: FrameLayout, songblock: Songblock?, playing: Boolean) {
        // Advances on every call, playing or not.
        showNextSlide(activity, frame, songblock)
    }

    /** Shows the slide picked last, or the first one when none was picked yet. */
    fun showCurrentSlide(activity: FragmentActivity?, frame: FrameLayout, songblock: Songblock?) {
        val slide = currentSlide ?: SlideCacheManager.nextSlide()
        show(activity, frame, slide)
    }

    fun showNextSlide(activity: FragmentActivity?, frame: FrameLayout, songblock: Songblock?) {
        show(activity, frame, SlideCacheManager.nextSlide())
    }

    private fun show(activity: FragmentActivity?, frame: FrameLayout, slide: Slide?) {
        // Without an activity or a slide file nothing changes, and the previous slide stays on
        // screen.
        if (activity == null || slide?.path == null) return
        currentSlide = slide
        // Reuses the frame's first child when it is an ImageView, so repeated calls never stack
        // views.
        val image = (frame.getChildAt(0) as? ImageView) ?: ImageView(activity).also {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            frame.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Stops a running zoom and resets the scale, so each slide starts unzoomed, even with Ken
        // Burns off.
        image.animate().cancel()
        image.scaleX = 1f
        image.scaleY = 1f
        // fit() defers the load until the view has been measured.
        Picasso.get().load(File(slide.path!!)).fit().centerCrop().into(image)
        if (UserPrefs.kenBurns) {
            // Zooms to 115% over 10 s.
            image.animate().scaleX(1.15f).scaleY(1.15f).setDuration(KEN_BURNS_MILLIS).start()
        }
    }
}
