package yo.host.image

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.IOException
import rs.lib.mp.ContextHolder

/** The program's one Picasso, which loads and caches the landscape covers and thumbnails. */
object PicassoUtil {
    /**
     * Built on first use from ContextHolder's context, which must be set before the first load.
     */
    val instance: Picasso by lazy { Picasso.Builder(ContextHolder.getContext()).build() }
}

/** The request's bitmap, null when it can't be had (not cached under an offline policy, or not found); off the main thread. */
fun RequestCreator.awaitBitmap(): Bitmap? = try {
    get()
} catch (e: IOException) {
    // Only IOException becomes null; any other exception reaches the caller.
    null
}
