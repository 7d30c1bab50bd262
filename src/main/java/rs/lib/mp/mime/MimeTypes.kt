/*
 * Tells image MIME types by their "image/" prefix; a null type is never an image.
 */
package rs.lib.mp.mime

/**
 * MIME type checks.
 */
object MimeTypes {
    @JvmStatic fun isImage(mimeType: String?): Boolean = mimeType != null && mimeType.startsWith("image/")
}
