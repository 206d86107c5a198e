/*
 * Confirms deleting one offline block, identified by a string id. newInstance stores the id in the
 * fragment's arguments under "cacheGroupSongblockId", and createDialog reads it back. OK passes
 * the id to CacheManager.removeBlock; Cancel has an empty handler.
 */
package android.radioparadise.com.dialogs.confirm

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import com.afollestad.materialdialogs.MaterialDialog
import style.DialogStyle
import android.radioparadise.com.R

class DlgConfirmDeleteOfflineBlock : DlgFullscreen() {


    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        // The key must match the one written in newInstance. A mismatch or missing value yields
        // null, and the `!!` in the OK handler then throws.
        val cacheGroupSongblockId = requireArguments().getString("cacheGroupSongblockId")
        return MaterialDialog(requireContext(), DialogStyle())
            .title(null,"Confirm")
            .message(null,"Delete block?")
            .positiveButton(R.string.ok,null) {
                CacheManager.instance.removeBlock(cacheGroupSongblockId!!)
            }
            .negativeButton(R.string.cancel,null) { }
    }

    companion object Factory {
        /**
         * Arguments are kept by the fragment across recreation, so the id is still available after
         * a configuration change.
         */
        fun newInstance(cacheGroupSongblockId: String): DlgConfirmDeleteOfflineBlock {
            val f = DlgConfirmDeleteOfflineBlock()

            val args = Bundle()
            args.putString("cacheGroupSongblockId", cacheGroupSongblockId)
            f.arguments = args

            return f
        }
    }
}
