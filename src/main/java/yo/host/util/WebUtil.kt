package yo.host.util

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens web addresses in the browser.
 */
object WebUtil {
    @JvmStatic
    fun openUri(activity: Activity, uri: Uri) {
        // Throws ActivityNotFoundException when no app can handle the address.
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
