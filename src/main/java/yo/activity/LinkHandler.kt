package yo.activity

import android.net.Uri
import app.device.DeviceUtils
import yo.host.Host
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationInfoCache

/**
 * Opens links from the main screen: a landscape link (.../l/<short id>) selects that catalog
 * landscape on the home location, other links open in the browser.
 */
class LinkHandler(private val fragment: MainFragment) {
    fun openUrl(url: String) {
        val segments = Uri.parse(url).pathSegments
        // Null when the home id has no cached info; then a landscape link opens in the browser
        // too.
        val home = LocationInfoCache.get(Host.geti().getModel().getLocationManager().resolveId(LocationManager.HOME_ID))
        // Exactly two segments: "/l/abc" matches, "/x/l/abc" and "/l" don't.
        if (segments.size == 2 && segments[0] == "l" && home != null) {
            // The catalog's landscape ids are its prefix (the Sky landscape's) and the short id.
            home.setLandscapeId(SkyLandscape.ID.removeSuffix("sky") + segments[1])
            home.save()
            fragment.onLocationChange()
            return
        }
        DeviceUtils.openUrl(url)
    }
}
