/*
 * Shows an about dialog whose message holds the app's version name from PackageManager with ".gp"
 * appended, under a fixed title and footer. OK dismisses it.
 */
package android.radioparadise.com.dialogs.confirm

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import com.afollestad.materialdialogs.MaterialDialog
import style.DialogStyle
import android.radioparadise.com.R

class DlgConfirmAbout : DlgFullscreen() {


    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        // Looks up this app's own package. On NameNotFoundException the trace is printed and pInfo
        // falls back to null.
        val pInfo = try {
            requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        // A null pInfo or versionName leaves just ".gp"; a versionName of "3.1" gives "3.1.gp".
        val version =  (pInfo?.versionName ?: "") + ".gp"
        return MaterialDialog(requireContext(), DialogStyle())
            .title(null,"SS")
            .message(null, "Version: $version \n\nSample Station 2024")
            .positiveButton(R.string.ok,null) { dismiss() }
    }

    companion object Factory {
        fun newInstance(): DlgConfirmAbout {
            return DlgConfirmAbout()
        }
    }
}
