package views

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

/**
 * Puts the layout [button1] in the dialog as its custom view and sets whether back and outside taps
 * close it.
 */
fun MaterialDialog.configure(button1: Int, cancelable: Boolean): MaterialDialog {
    customView(viewRes = button1)
    return this.cancelable(cancelable)
}

/** The custom view that [configure] put in the dialog. */
fun MaterialDialog.viewOf(): View = getCustomView()
