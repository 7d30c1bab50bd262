/*
 * Builds and shows the modal dialogs used by the weather settings screens. One is a yes/no
 * confirmation that sends each button, and a cancel, to its own callback. Another is a titled
 * warning whose cancel button only closes it, and the last is an unlock prompt built by
 * UnlockDialogBuilder. Each function shows its dialog right away and returns without waiting, so
 * callers hear the user's choice only through the callbacks they pass in.
 */
package yo.host.ui.weather

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import java.util.Locale
import rs.lib.mp.locale.Translator
import yo.host.util.dialog.UnlockDialogBuilder

object ConfirmDialogs {

  fun showConfirmDialog(activity: Activity, message: String?,
                        agreeCallback: () -> Unit, disagreeCallback: () -> Unit, cancelCallback: () -> Unit) {
    val builder = AlertDialog.Builder(activity)
    builder.setMessage(message)
    builder.setPositiveButton(Translator.translate("Yes")) { _, _ -> agreeCallback() }
    builder.setNegativeButton(Translator.translate("No")) { _, _ -> disagreeCallback() }
    // A cancel (back key or a touch outside) runs cancelCallback instead of either button
    // callback, so the caller can tell a dismissal apart from a "No".
    builder.setOnCancelListener { cancelCallback() }
    builder.create().show()
  }

  fun showWarningDialog(activity: Activity, message: String?, agreeCallback: () -> Unit) {
    val title = Translator.translate("Warning").uppercase(Locale.getDefault())
    val builder = AlertDialog.Builder(activity)
    builder.setMessage(message)
    builder.setTitle(title)
    builder.setPositiveButton("OK") { _, _ -> agreeCallback() }
    // The negative button only cancels the dialog and no callback reaches the caller, so
    // agreeCallback is the only outcome the caller hears about.
    builder.setNegativeButton(Translator.translate("Cancel"), CancelDialogListener)
    builder.create().show()
  }

  @JvmStatic
  fun showUnlockDialog(activity: Activity) {
    val dialogBuilder = UnlockDialogBuilder(activity)
    val dialog = dialogBuilder.createDialog(
        Translator.translate("Get Full Version"),
        Translator.translate("All weather stations available in Full Version of YoWindow"),
        Translator.translate("Unlock weather station")
    )
    // The close callback dismisses the dialog returned by createDialog, so it can only be set
    // after that call.
    dialogBuilder.setCloseCallback { dialog.dismiss() }
    dialog.show()
  }

  /**
   * Stateless and shared by every warning dialog; cancel() fires any cancel listener rather than a
   * button callback.
   */
  private object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
      dialog.cancel()
    }
  }
}
