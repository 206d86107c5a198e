package slides

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.Random

/**
 * Burn-in protection for the overlay display: start(delay) fades out the controls and the logo
 * after the delay and then keeps shifting the song text and the clock by a few pixels every
 * minute; cancel() brings everything back in place, release() also forgets the views.
 */
class BurnInHelper {
    /**
     * Null before attach and after release; every handler call then does nothing.
     */
    private var handler: Handler? = null
    private var faded: List<View> = emptyList()
    private var moved: List<View> = emptyList()
    private val random = Random()

    private val moveRunnable = object : Runnable {
        override fun run() {
            for (view in moved) {
                // X and Y take separate random offsets, both scaled by the view's height.
                view.animate().translationX(offset(view)).translationY(offset(view)).setDuration(MOVE_MILLIS).start()
            }
            // Reschedules itself, so shifts repeat every minute until cancel removes the callback.
            handler?.postDelayed(this, MOVE_INTERVAL_MILLIS)
        }
    }

    private val hideRunnable = Runnable {
        for (view in faded) {
            view.animate().alpha(0f).setDuration(FADE_MILLIS).start()
        }
        // The first shift starts together with the fade; later ones follow every minute.
        moveRunnable.run()
    }

    fun attach(
        handler: Handler?,
        bottom: ConstraintLayout,
        logo: ImageView,
        top: LinearLayout,
        bottomInfo: LinearLayout,
        clock: TextClock,
        wrapper: LinearLayout
    ) {
        this.handler = handler
        faded = listOf(bottom, bottomInfo, logo)
        moved = listOf(wrapper, clock, top)
    }

    fun start(delayMs: Int) {
        // Clears any earlier schedule and restores the views, so repeated starts never stack
        // timers.
        cancel()
        handler?.postDelayed(hideRunnable, delayMs.toLong())
    }

    fun cancel() {
        handler?.removeCallbacks(hideRunnable)
        handler?.removeCallbacks(moveRunnable)
        for (view in faded) {
            // Running fades and shifts are stopped first, otherwise they would overwrite the reset
            // values.
            view.animate().cancel()
            view.alpha = 1f
        }
        for (view in moved) {
            view.animate().cancel()
            view.translationX = 0f
            view.translationY = 0f
        }
    }

    fun release() {
        cancel()
        // Dropping the handler and views stops the helper from holding on to the screen after
        // release.
        handler = null
        faded = emptyList()
        moved = emptyList()
    }

    /** Up to a twentieth of the view's size either way. */
    private fun offset(view: View): Float {
        // Always at least one pixel. A 300 px view gives range 15, so offsets from -15 to 15.
        // Views under 40 px get -1 to 1.
        val range = maxOf(view.height, 20) / 20
        return (random.nextInt(2 * range + 1) - range).toFloat()
    }

    companion object {
        private const val FADE_MILLIS = 1_000L
        private const val MOVE_MILLIS = 2_000L
        private const val MOVE_INTERVAL_MILLIS = 60_000L
    }
}
