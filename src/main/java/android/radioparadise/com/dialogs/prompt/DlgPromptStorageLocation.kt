/*
 * Lists the app's internal files directory followed by each available external files directory as
 * single-choice items. Each item is labelled with its free space, or as read only, and the chosen
 * directory's path is saved as the storage location. The items list is built in the same order as
 * dirs, so the chosen index addresses both.
 */
package android.radioparadise.com.dialogs.prompt

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import android.app.Dialog
import android.os.Bundle
import android.os.StatFs
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.UserPrefs
import android.radioparadise.com.core.workers.CacheManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import style.DialogStyle
import java.io.File
import java.util.ArrayList
import java.util.LinkedList

class DlgPromptStorageLocation : DlgFullscreen() {
    companion object Factory {
        fun newInstance(): DlgPromptStorageLocation {
            return DlgPromptStorageLocation()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dirs = ArrayList<File>()
        val context = App.instance
        val externalDirs = ContextCompat.getExternalFilesDirs(context.applicationContext, null)
        for (dir in externalDirs) {
            // getExternalFilesDirs returns null entries for volumes that are not currently
            // available, and these are skipped.
            if (dir != null) {
                dirs.add(dir)
            }
        }
        // Inserted at index 0 after the loop, so the first external directory moves to index 1 and
        // is labelled as secondary storage.
        dirs.add(0, App.instance.filesDir)

        val items = LinkedList<String>()
        val currentDir = UserPrefs.instance.getStorageLocation()
        // Stays -1 when no directory matches the stored path, which leaves no item preselected.
        var selectedDir = -1
        dirs.forEachIndexed { index, file ->
            val line = StringBuilder()

            when (index) {
                0 -> line.append("Primary storage ")
                1 -> line.append("Secondary storage ")
                else -> line.append("External storage ")
            }

            if (file.canWrite()) {
                val stat = StatFs(file.path)
                val bytesPerBlock = stat.blockSizeLong
                val availableBlocks = stat.availableBlocksLong
                // Free bytes are the available blocks times the block size. For example, 1,000,000
                // blocks of 4096 bytes give 4,096,000,000 bytes before formatting.
                val freeSpace = Formatter.formatFileSize(App.instance, availableBlocks * bytesPerBlock)
                line.append("( ${freeSpace} free )")
            } else {
                line.append("(Read Only) ")
            }
            items.addLast(line.toString())
            if (currentDir.contentEquals(file.absolutePath)) {
                selectedDir = index
            }
        }

        return MaterialDialog(requireContext(), DialogStyle())
            .title(null, "Storage Location")
            .message(null, "Changing location will delete all cached data and blocks.")
            .listItemsSingleChoice(null, items, null, selectedDir) { dlg, which, text ->
                if (selectedDir != which) {
                    // Playback is stopped only when a different directory is picked, but the path
                    // is saved in every case.
                    CacheManager.instance.stopPlayback()
                }
                UserPrefs.instance.setStorageLocation(dirs[which].absolutePath)
            }
    }
}
