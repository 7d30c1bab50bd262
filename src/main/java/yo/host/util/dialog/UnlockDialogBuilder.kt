package yo.host.util.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import rs.lib.mp.locale.Translator

/**
 * Builds the "get the full version" dialog shown when a locked feature is picked.
 */
class UnlockDialogBuilder(private val activity: Activity) {
    private var closeCallback: (() -> Unit)? = null

    fun setCloseCallback(callback: () -> Unit) {
        closeCallback = callback
    }

    fun createDialog(title: String, message: String, buttonLabel: String): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonLabel) { _, _ -> closeCallback?.invoke() }
            .setNegativeButton(Translator.translate("Cancel")) { _, _ -> closeCallback?.invoke() }
            .create()
    }
}
