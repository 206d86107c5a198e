package style

import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.ModalDialog

/**
 * The dialogs' MaterialDialogs behaviour: the library's modal dialog, plus a hook that runs once the
 * dialog is on screen (subclasses move focus or fill labels there).
 */
open class DialogStyle : DialogBehavior by ModalDialog {

    override fun onPostShow(dialog: MaterialDialog) {
        // The modal's own post-show handling runs before the subclass hook.
        ModalDialog.onPostShow(dialog)
        onShow(dialog)
    }

    open fun onShow(dialog: MaterialDialog) {
    }
}
