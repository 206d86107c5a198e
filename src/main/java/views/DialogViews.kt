package views

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

/**
 * Puts the layout [layoutRes] in the dialog as its custom view and sets whether back and outside taps
 * close it.
 */
fun MaterialDialog.configure(layoutRes: Int, cancelable: Boolean): MaterialDialog {
    customView(viewRes = layoutRes)
    return this.cancelable(cancelable)
}

/** The custom view that [configure] put in the dialog. */
fun MaterialDialog.viewOf(): View = getCustomView()
