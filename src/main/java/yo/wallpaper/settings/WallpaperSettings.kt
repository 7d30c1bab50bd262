package yo.wallpaper.settings

import yo.lib.mp.model.location.LocationInfoCache

/** The live wallpaper's settings: the landscape it shows, kept across starts. */
object WallpaperSettings {
    private var landscapeId: String? = null

    @JvmStatic
    fun getLandscapeId(): String? = landscapeId

    @JvmStatic
    fun setLandscapeId(value: String) {
        landscapeId = value
        // apply writes asynchronously. The field is set first, so getLandscapeId sees the new
        // value at once.
        LocationInfoCache.prefs().edit().putString("wallpaper_landscape_id", value).apply()
    }

    /** Reads the settings back. */
    @JvmStatic
    fun load() {
        // Null when no landscape was ever saved.
        landscapeId = LocationInfoCache.prefs().getString("wallpaper_landscape_id", null)
    }
}
