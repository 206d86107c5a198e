/*
 * Dialog callback for the rating prompt that moves focus to the rating_10 button once the dialog
 * has been shown.
 */
package android.radioparadise.com.dialogs.prompt

import com.afollestad.materialdialogs.MaterialDialog
import style.DialogStyle
import mehdi.sakout.fancybuttons.FancyButton
import android.radioparadise.com.R

class RateFocusCallback() : DialogStyle() {
    override fun onPostShow(dialog: MaterialDialog) {
        dialog
            .findViewById<FancyButton>(R.id.rating_10)
            .requestFocus()
    }
}
