package android.radioparadise.com.dialogs.prompt

import K1.c_2
import behavior.DialogInitCallback
import mehdi.sakout.fancybuttons.FancyButton
import res.R

/**
 * Lets DlgPromptRateSong start with focus on the rating_10 button.
 */
class RateFocusCallback() : DialogInitCallback() {
    override fun c(dialog: c_2) {
        dialog
            .findViewById<FancyButton>(R.id.rating_10)
            .requestFocus()
    }
}
