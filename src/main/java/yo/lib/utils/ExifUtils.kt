/*
 * Reads the EXIF orientation tag from an image stream and converts it to a clockwise rotation in
 * degrees; a missing tag counts as normal, and any other orientation, mirrored ones included,
 * gives 0.
 */
package yo.lib.utils

import android.media.ExifInterface
import java.io.InputStream

object ExifUtils {
    /** The clockwise rotation (0, 90, 180 or 270) the picture's EXIF orientation asks for. */
    @JvmStatic
    fun getRotation(input: InputStream): Int {
        return when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
