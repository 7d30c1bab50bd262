/*
 * Abstract base for a splash ad dialog tied to a MainFragment; subclasses supply the dialog
 * builder, while dispose marks the controller finishing and drops its dialog.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import yo.activity.MainApp
import yo.activity.MainFragment

abstract class NativeSplashAdController(fragment: MainFragment, dialogLayoutId: Int, adPlaceholderId: Int) {
  protected var fragment = fragment

  val dialogLayoutId = dialogLayoutId

  val adPlaceholderId = adPlaceholderId

  protected var isFinishing: Boolean = false

  protected var dialog: AlertDialog? = null

  protected val app: MainApp
    get() = fragment.app

  @JvmOverloads
  fun openDialog(callback: Runnable? = null) {
    // Runs the callback at once, and a null callback is skipped.
    callback?.run()
  }

  protected abstract fun doBuildDialog(rootView: View): AlertDialog.Builder

  open fun dispose() {
    this.isFinishing = true
    this.dialog = null
  }
}
