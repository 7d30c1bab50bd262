package rs.lib.mp

/**
 * Screen density classes; a dpi id indexes the asset folder names.
 */
object Dpi {
    private val FOLDER_NAMES = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    /**
     * Returns the shared array itself; writing into it changes every caller's names.
     */
    @JvmStatic
    fun folderNames(): Array<String> = FOLDER_NAMES
}
