package app.photo.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import yo.lib.gl.stage.landscape.LandscapeInfo

/** Composes a photo landscape's picture as the stage shows it. */
object BitmapCompositor {
    /**
     * A copy of the photo with the sky mask cut out of it (the mask stretched over the photo, its
     * opaque part cleared), as LoadFileLandscapeTask renders the landscape.
     */
    @JvmStatic
    fun compose(info: LandscapeInfo, photo: Bitmap, mask: Bitmap): Bitmap {
        // A mutable ARGB_8888 copy keeps the input photo untouched and gives alpha to clear.
        val result = photo.copy(Bitmap.Config.ARGB_8888, true)
        // DST_OUT keeps the photo where the mask is transparent and clears it where opaque;
        // filtering smooths the stretched mask.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
        Canvas(result).drawBitmap(mask, null, Rect(0, 0, result.width, result.height), paint)
        return result
    }
}
