package android.radioparadise.com.dialogs.prompt

import com.afollestad.materialdialogs.MaterialDialog
import behavior.DialogInitCallback
import mehdi.sakout.fancybuttons.FancyButton
import android.radioparadise.com.R

/**
 * Lets DlgPromptRateSong start with focus on the rating_10 button.
 */
class RateFocusCallback() : DialogInitCallback() {
    override fun onPostShow(dialog: MaterialDialog) {
        dialog
            .findViewById<FancyButton>(R.id.rating_10)
            .requestFocus()
    }
}
