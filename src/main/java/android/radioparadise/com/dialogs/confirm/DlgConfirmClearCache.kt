package android.radioparadise.com.dialogs.confirm

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import com.afollestad.materialdialogs.MaterialDialog
import dialog.DialogBuilder
import res.Strings

class DlgConfirmClearCache : DlgFullscreen() {



    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialDialog(requireContext(), DialogBuilder())
            .title(null,"Confirm")
            .message(null,"Delete all cached data and blocks?")
            .positiveButton(Strings.ok,null) {
                // Playback stops before dismiss() is called; this dialog does not delete anything
                // itself.
                CacheManager.instance.stopPlayback()
                dismiss() }
            .negativeButton(Strings.cancel,null) { }

    }


    companion object Factory {
        fun newInstance(): DlgConfirmClearCache {
            return DlgConfirmClearCache()
        }
    }



}
