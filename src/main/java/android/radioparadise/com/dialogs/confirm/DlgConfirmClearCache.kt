/*
 * Asks the user to confirm clearing the cache. OK calls CacheManager.stopPlayback and then
 * dismisses the dialog; Cancel has an empty handler.
 */
package android.radioparadise.com.dialogs.confirm

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import com.afollestad.materialdialogs.MaterialDialog
import style.DialogStyle
import android.radioparadise.com.R

class DlgConfirmClearCache : DlgFullscreen() {



    /**
     * Title and message are literal strings, while the button labels come from string resources.
     */
    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialDialog(requireContext(), DialogStyle())
            .title(null,"Confirm")
            .message(null,"Delete all cached data and blocks?")
            .positiveButton(R.string.ok,null) {
                // Playback stops before dismiss() is called; this dialog does not delete anything
                // itself.
                CacheManager.instance.stopPlayback()
                dismiss() }
            .negativeButton(R.string.cancel,null) { }

    }


    /**
     * Takes no arguments, so unlike the delete dialogs this one needs no Bundle to survive
     * recreation.
     */
    companion object Factory {
        fun newInstance(): DlgConfirmClearCache {
            return DlgConfirmClearCache()
        }
    }



}
