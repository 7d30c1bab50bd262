package rs.lib.mp.map

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.math.pow
import rs.lib.mp.event.EventSignal

/**
 * Stand-in map adapter (no map service can be had here): it draws no tiles; its view shows each
 * marker as a plain tappable image placed by its coordinates around the camera. It reports ready
 * when loaded and passes map and marker taps (or [click] calls) on.
 */
open class MapAdapter(private val activity: FragmentActivity) {
    val onMapReady = EventSignal<Boolean>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    val uISettings = UISettings()
    val markers = ArrayList<MapMarker>()
    private var onMapClick: ((LatLng) -> Unit)? = null
    private var onMarkerClick: ((MapMarker) -> Boolean)? = null
    private val view = MarkerLayer()

    /** The map's view: markers in the order added, a tap elsewhere is a map click. */
    private inner class MarkerLayer : FrameLayout(activity) {
        /** Pixels per degree at the camera's zoom (256-pixel world at zoom 0). */
        private fun scale() = 256 * 2.0.pow(cameraPosition.zoom.toDouble()) / 360

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val target = cameraPosition.target
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val position = markers[i].options.position
                val x = width / 2 + ((position.longitude - target.longitude) * scale()).toInt() - child.measuredWidth / 2
                val y = height / 2 - ((position.latitude - target.latitude) * scale()).toInt() - child.measuredHeight
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                val target = cameraPosition.target
                click(LatLng(target.latitude - (event.y - height / 2) / scale(), target.longitude + (event.x - width / 2) / scale()))
            }
            return true
        }
    }

    /** Holds the map's view on the screen. */
    class MapFragment : Fragment() {
        var mapView: View? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            mapView?.also { (it.parent as? ViewGroup)?.removeView(it) } ?: View(inflater.context)
    }

    fun createMapFragment(containerId: Int) {
        val fragment = MapFragment()
        fragment.mapView = view
        activity.supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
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
        view.requestLayout()
    }

    fun addMarkerFromBitmap(options: MarkerOptions): MapMarker {
        val image = ImageView(activity)
        if (options.bitmap != null) image.setImageBitmap(options.bitmap) else image.setImageResource(options.iconRes)
        image.alpha = options.alpha
        val marker = MapMarker("m${markers.size}", options, image)
        image.setOnClickListener { click(marker) }
        markers.add(marker)
        view.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return marker
    }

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

/** A marker placed on the map, shown by its view. */
class MapMarker(val id: String, val options: MarkerOptions, val view: View) {
    var isVisible = true
        set(value) {
            field = value
            view.visibility = if (value) View.VISIBLE else View.GONE
        }
}
