package rs.lib.mp.file

/**
 * Helpers for path strings.
 */
object PathUtil {
    /**
     * The extension of the path's last segment, without the dot, or null if it has none.
     */
    @JvmStatic
    fun getExtension(path: String): String? {
        val name = path.substringAfterLast('/')
        val i = name.lastIndexOf('.')
        // A trailing dot gives "". For example, "a/.profile" gives "profile".
        return if (i < 0) null else name.substring(i + 1)
    }
}
