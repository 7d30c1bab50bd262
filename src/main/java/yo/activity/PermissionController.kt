package yo.activity

import android.app.Activity
import androidx.core.app.ActivityCompat
import yo.app.PermissionCallback

/**
 * Asks for runtime permissions for an activity and hands each answer to its request's callback.
 */
class PermissionController(private val activity: Activity) {
    private val callbacks = HashMap<Int, PermissionCallback>()

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        // A later request under the same code replaces the earlier callback.
        callbacks[requestCode] = callback
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // remove makes each callback run at most once; unknown codes are ignored.
        callbacks.remove(requestCode)?.onResult(grantResults)
    }
}
