package yo.wallpaper.settings

/** The live wallpaper's settings: the landscape it shows. */
object WallpaperSettings {
    private var landscapeId: String? = null

    @JvmStatic
    fun getLandscapeId(): String? = landscapeId

    @JvmStatic
    fun setLandscapeId(value: String) {
        landscapeId = value
    }
}
