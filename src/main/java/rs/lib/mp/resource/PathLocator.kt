package rs.lib.mp.resource

/**
 * A resource at a file path, or in the app assets when the path starts with "assets://".
 */
class PathLocator(val path: String) : Locator {
    fun path(): String = path

    override fun toString(): String = path
}
