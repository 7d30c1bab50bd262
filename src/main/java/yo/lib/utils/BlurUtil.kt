package yo.lib.utils

import android.content.Context
import android.graphics.Bitmap

/**
 * Blurs bitmaps (the masks of photo landscapes): scaled down, box-blurred, scaled back up.
 */
class BlurUtil(context: Context) {
    /**
     * @param radius the blur radius in pixels of the bitmap
     * @param scale the size the blur works at, 0..1 of the bitmap's
     */
    fun blurWithSampling(bitmap: Bitmap, radius: Float, scale: Float): Bitmap {
        // Clamped to at least 1 pixel, so a tiny scale can't ask for a zero-sized bitmap. For
        // example, 1000x600 at 0.25 blurs at 250x150.
        val w = maxOf(1, (bitmap.width * scale).toInt())
        val h = maxOf(1, (bitmap.height * scale).toInt())
        // At full scale createScaledBitmap gives the bitmap itself back: the blur works on a copy.
        val small = Bitmap.createScaledBitmap(bitmap, w, h, true).let { if (it === bitmap) it.copy(Bitmap.Config.ARGB_8888, true) else it }
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        // The radius shrinks with the bitmap and is at least 1, e.g. radius 10 at scale 0.25 gives
        // 2.
        val scaledRadius = maxOf(1, (radius * scale).toInt())
        // A pass along the rows, then one along the columns: two 1D box passes give the 2D blur.
        boxBlur(pixels, w, h, scaledRadius, 1, w)
        boxBlur(pixels, h, w, scaledRadius, w, 1)
        small.setPixels(pixels, 0, w, 0, 0, w, h)
        val result = Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
        // When the sizes match, createScaledBitmap can return small itself, so small is recycled
        // only when it is a separate bitmap.
        if (result !== small) small.recycle()
        return result
    }

    /** Averages each line's channels over 2 * radius + 1 pixels; step goes along a line, lineStep to the next. */
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (lineIndex in 0 until lines) {
            // The line is copied first, so each average reads unblurred values and not ones
            // already written in this pass.
            for (i in 0 until length) line[i] = pixels[lineIndex * lineStep + i * step]
            for (i in 0 until length) {
                var alpha = 0; var red = 0; var green = 0; var blue = 0
                val from = maxOf(0, i - radius)
                val to = minOf(length - 1, i + radius)
                for (j in from..to) {
                    val color = line[j]
                    alpha += color ushr 24; red += (color shr 16) and 0xff; green += (color shr 8) and 0xff; blue += color and 0xff
                }
                // Near the ends the window is cut short, and n counts only the pixels inside it.
                val n = to - from + 1
                pixels[lineIndex * lineStep + i * step] = (alpha / n shl 24) or (red / n shl 16) or (green / n shl 8) or (blue / n)
            }
        }
    }

    fun dispose() {
    }
}
