/*
 * Confirms deleting an automatic download entry identified by a string key. newInstance stores the
 * key in the fragment's arguments under "automaticDownloadKey", and createDialog reads it back, so
 * the key survives the fragment being recreated. OK passes the key to
 * CacheManager.removeAutomaticDownloadAndRefresh; Cancel has an empty handler.
 */
package android.radioparadise.com.dialogs.confirm

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import com.afollestad.materialdialogs.MaterialDialog
import style.DialogStyle
import android.radioparadise.com.R

class DlgConfirmDeleteAutomaticDownloads : DlgFullscreen() {


    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment was built without arguments. A missing key gives
        // null here, which the `!!` in the OK handler turns into an exception on click.
        val automaticDownloadKey = requireArguments().getString("automaticDownloadKey")
        return MaterialDialog(requireContext(), DialogStyle())
            .title(null,"Confirm")
            .message(null,"Delete autofill channel?")
            .positiveButton(R.string.ok,null) {
                CacheManager.instance.removeAutomaticDownloadAndRefresh(automaticDownloadKey!!)
            }
            .negativeButton(R.string.cancel,null) { }
    }


    companion object Factory {
        /**
         * Use this rather than the constructor, because only this path sets the argument that
         * createDialog requires.
         */
        fun newInstance(automaticDownloadKey: String): DlgConfirmDeleteAutomaticDownloads {
            val f = DlgConfirmDeleteAutomaticDownloads()

            val args = Bundle()
            args.putString("automaticDownloadKey", automaticDownloadKey)
            f.arguments = args

            return f
        }
    }
}
