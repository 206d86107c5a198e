/*
 * Base dialog fragment for the app's dialogs. On tablet layouts it first shows the dialog window
 * as not focusable and copies the activity's system UI visibility onto it, then restores
 * focusability once the dialog is shown. onCreateDialog delegates to createDialog, so subclasses
 * can override either one.
 */
package android.radioparadise.com.dialogs.fullscreen

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import app.util2.DeviceFlags

open class DlgFullscreen : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = createDialog(savedInstanceState)

    /** The dialog to show; subclasses build theirs here or in onCreateDialog. */
    open fun createDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (DeviceFlags.usesTabletLayout()) {
            // The window starts out not focusable while it is added, and it takes the activity's
            // systemUiVisibility so its decor matches the activity's system bar state.
            dialog!!.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            dialog!!.window!!.decorView.systemUiVisibility = requireActivity().window.decorView.systemUiVisibility
            dialog!!.setOnShowListener { this.onDialogShown(it) }
        }

        // onCreateDialog runs before onCreateView in a DialogFragment, so dialog is already set
        // when the flags above are applied.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun onDialogShown(di: DialogInterface?) {
        // Clearing the flag and pushing the window attributes to the window manager again lets the
        // shown dialog take focus and input.
        dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val wm = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.updateViewLayout(dialog!!.window!!.decorView, dialog!!.window!!.attributes)
    }
}
