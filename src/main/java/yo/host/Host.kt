package yo.host

import android.content.Context
import app.location.AndroidLocationMonitor
import yo.lib.mp.model.location.LocationInfo

/**
 * The program's shared services for its screens; MainApp creates it at start.
 */
class Host private constructor(context: Context) {
    /** The program's data. */
    class Model(context: Context) {
        private val locationManager = LocationInfo(AndroidLocationMonitor(context))

        fun getLocationManager(): LocationInfo = locationManager
    }

    private val model = Model(context)

    fun getModel(): Model = model

    companion object {
        private var instance: Host? = null

        @JvmStatic
        fun create(context: Context) {
            instance = Host(context)
        }

        @JvmStatic
        fun geti(): Host = checkNotNull(instance) { "Host not created" }
    }
}
