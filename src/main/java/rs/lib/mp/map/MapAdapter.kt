package rs.lib.mp.map

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import rs.lib.mp.event.EventSignal

/**
 * Stand-in map adapter (no map service can be had here): it draws no tiles, keeps the camera and
 * markers it is given, reports ready when loaded and passes map and marker clicks on.
 */
open class MapAdapter(private val activity: FragmentActivity) {
    val onMapReady = EventSignal<Boolean>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    val uISettings = UISettings()
    val markers = ArrayList<MapMarker>()
    private var onMapClick: ((LatLng) -> Unit)? = null
    private var onMarkerClick: ((MapMarker) -> Boolean)? = null

    fun createMapFragment(containerId: Int) {
        activity.supportFragmentManager.beginTransaction().replace(containerId, Fragment()).commit()
    }

    fun isMapServiceAvailable(): Boolean = true

    fun showErrorDialog() {
    }

    fun loadMapAsync() {
        onMapReady.dispatch(true)
    }

    fun onStart() {
    }

    fun loadStyle(styleRes: Int) {
    }

    fun moveCamera(target: LatLng, zoom: Float, animate: Boolean) {
        cameraPosition = CameraPosition(target, zoom)
    }

    fun addMarkerFromBitmap(options: MarkerOptions): MapMarker = MapMarker("m${markers.size}", options).also { markers.add(it) }

    fun addMarkerFromResource(options: MarkerOptions): MapMarker = addMarkerFromBitmap(options)

    fun setOnMapClickListener(listener: (LatLng) -> Unit) {
        onMapClick = listener
    }

    fun setOnMarkerClickListener(listener: (MapMarker) -> Boolean) {
        onMarkerClick = listener
    }

    /** A tap on the map (away from markers). */
    fun click(position: LatLng) {
        onMapClick?.invoke(position)
    }

    /** A tap on a marker; returns whether the listener took it. */
    fun click(marker: MapMarker): Boolean = onMarkerClick?.invoke(marker) ?: false
}

/** Makes the map adapter for a screen. */
open class MapFactory {
    open fun createMap(activity: FragmentActivity): MapAdapter = MapAdapter(activity)
}

/** A point on the map. */
data class LatLng(val latitude: Double, val longitude: Double)

/** Where the camera looks and how close. */
class CameraPosition(val target: LatLng, val zoom: Float)

/** The map's own controls. */
class UISettings {
    var isZoomControlsEnabled = false
}

/** What a marker shows (a bitmap or a drawable resource), where, and how opaque. */
class MarkerOptions private constructor(val bitmap: Bitmap?, val iconRes: Int, val position: LatLng, val alpha: Float) {
    constructor(bitmap: Bitmap, position: LatLng, alpha: Float) : this(bitmap, 0, position, alpha)
    constructor(iconRes: Int, position: LatLng, alpha: Float) : this(null, iconRes, position, alpha)
}

/** A marker placed on the map. */
class MapMarker(val id: String, val options: MarkerOptions) {
    var isVisible = true
}
