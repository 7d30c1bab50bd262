package yo.host

import android.content.Context
import app.landscape.catalog.LandscapeCatalog
import app.location.AndroidLocationMonitor
import platform.android.weather.data.provider.WeatherProviders
import rs.lib.mp.map.MapFactory
import rs.lib.mp.task.Task
import yo.app.R
import yo.host.billing.PurchaseState
import yo.host.ui.landscape.LandscapeHostSettings
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationInfoCache
import yo.wallpaper.settings.WallpaperSettings

/**
 * The program's shared services for its screens: the app-wide models and settings; MainApp
 * creates it at start.
 */
class Host private constructor(context: Context) {
    @JvmField
    var themeResId = R.style.AppTheme

    /** Finishes once the host's models are set up; screens wait for it before building their views. */
    @JvmField
    val initTask = Task()

    /** Makes the screens' maps. */
    @JvmField
    var mapFactory = MapFactory()

    /** The program's data. */
    class Model(context: Context) {
        private val locationManager = LocationManager(AndroidLocationMonitor(context))

        init {
            // The settings kept from earlier starts.
            LocationInfoCache.load()
            locationManager.load()
            WeatherProviders.load()
            WallpaperSettings.load()
        }

        fun getLocationManager(): LocationManager = locationManager

        fun getLicenseManager(): PurchaseState = PurchaseState.INSTANCE

        // Declared after the init block, so it is built after LocationInfoCache.load() has run;
        // its constructor reads LocationInfoCache.prefs().
        private val landscapeHostSettings = LandscapeHostSettings()

        fun getLandscapeHostSettings(): LandscapeHostSettings = landscapeHostSettings

        fun getLandscapeSettings(): LandscapeHostSettings = landscapeHostSettings
    }

    /** Holds the purchase state. */
    class PurchaseManager {
        fun getPurchaseState(): PurchaseState = PurchaseState.INSTANCE
    }

    /** Knows the location of the selected landscape. */
    inner class LandscapeManager {
        /**
         * Reads model on each call, so it is only usable once the Host's fields are set.
         */
        fun getSelectedInfo(): LocationManager = model.getLocationManager()
    }

    private val model = Model(context)
    private val purchaseManager = PurchaseManager()
    /**
     * Created after model, so the inner class never sees model unset.
     */
    private val landscapeManager = LandscapeManager()

    init {
        // The catalog's landscapes, once a process: the info collection outlives a Host
        if (!LandscapeInfoCollection.isInitialized) {
            LandscapeCatalog.items.forEach { LandscapeInfoCollection.put(LandscapeCatalog.createLandscapeInfo("landscape", it)) }
            LandscapeInfoCollection.initComplete()
        }
        // Marked done only after the catalog is in the collection, so screens waiting on initTask
        // find it filled.
        initTask.done()
    }

    fun getModel(): Model = model

    fun getPurchaseManager(): PurchaseManager = purchaseManager

    fun getLandscapeManager(): LandscapeManager = landscapeManager

    companion object {
        private var instance: Host? = null

        @JvmStatic
        fun create(context: Context) {
            // Each call replaces the instance, and the new Model loads every stored setting again.
            instance = Host(context)
        }

        @JvmStatic
        fun geti(): Host = checkNotNull(instance) { "Host not created" }

        @JvmStatic
        fun getInstance(): Host = geti()
    }
}
