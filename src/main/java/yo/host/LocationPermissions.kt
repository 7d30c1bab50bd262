package yo.host

import android.Manifest

/**
 * The permissions asked for to know the device location.
 */
object LocationPermissions {
    @JvmStatic
    fun get(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
