package android.radioparadise.com.core.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import touch.TouchOverlayListener

/**
 * LinearLayout that reports every touch to its listener without consuming it, so the children
 * still get the event.
 */
class TouchLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var listener: TouchOverlayListener? = null

    fun setTouchOverlayListener(listener: TouchOverlayListener) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        listener?.onOverlayTouched()
        return false
    }
}
