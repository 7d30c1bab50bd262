package yo.host.util.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import rs.lib.mp.locale.Translator
import yo.host.Host

/**
 * Builds the "get the full version" dialog shown when a locked feature is picked; its button
 * asks the billing service for the purchase.
 */
class UnlockDialogBuilder(private val activity: Activity) {
    /**
     * Null until set; once set, both buttons call it when the dialog closes.
     */
    private var closeCallback: (() -> Unit)? = null

    fun setCloseCallback(callback: () -> Unit) {
        closeCallback = callback
    }

    fun createDialog(title: String, message: String, buttonLabel: String): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonLabel) { _, _ ->
                Host.geti().getPurchaseManager().getPurchaseState().purchase()
                // Runs after the purchase request, so the caller learns of the close whichever
                // button was pressed.
                closeCallback?.invoke()
            }
            .setNegativeButton(Translator.translate("Cancel")) { _, _ -> closeCallback?.invoke() }
            .create()
    }
}
