package rs.lib.mp.text

/**
 * Text formatting.
 */
object TextUtils {
    /** A title starts with a capital letter: "new landscapes" gives "New landscapes". */
    @JvmStatic fun formatTitle(text: String): String = text.replaceFirstChar { it.titlecase() }
}
