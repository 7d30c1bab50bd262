/*
 * Android bitmap helpers for rotating a Bitmap through a Matrix and for reading a region of the
 * current OpenGL framebuffer into an ARGB_8888 Bitmap. captureScreen reads the pixels into a
 * direct buffer, has flipVertically reverse the row order in place, then copies the buffer into
 * the new Bitmap.
 */
package rs.lib.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.device.DeviceUtils;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Log;
import rs.lib.mp.Log2;

public final class BitmapUtil {
    public static final BitmapUtil INSTANCE = new BitmapUtil();

    private BitmapUtil() {
    }

    /**
     * Swaps row i with row height-1-i for the first height/2 rows, each row being width*4 bytes;
     * with height 5, rows 0 and 4 swap, rows 1 and 3 swap, and row 2 stays. The relative get
     * advances the position one row per pass, and the two copies use that position to locate both
     * rows.
     */
    private final void flipVertically(ByteBuffer buf, int width, int height) {
        int offset = width * 4;
        byte[] buffer = new byte[offset];
        int i = 0;
        for (int n = height / 2; i < n; n = n) {
            buf.get(buffer);
            System.arraycopy(buf.array(), buf.limit() - buf.position(), buf.array(), buf.position() - offset, offset);
            System.arraycopy(buffer, 0, buf.array(), buf.limit() - buf.position(), offset);
            i++;
        }
        // Rewinds so that the following copyPixelsFromBuffer reads from the first byte.
        buf.rewind();
    }

    /**
     * Rotates a bitmap by the specified degree.
     * If a new bitmap is created, the original bitmap is recycled. Returns null if the
     * rotated bitmap turns out to be recycled. Nothing happens if the degree is 0.
     */
    public static final Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            Log2.debug("rotateBitmap(), before recycle(), availableMb=" + DeviceUtils.getAvailableMemoryMb() + ", width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
            // Bitmap.createBitmap can return the source itself, so the source is recycled only
            // when a new bitmap was made; otherwise the result would be recycled too.
            if (!Intrinsics.areEqual(rotatedBitmap, bitmap)) {
                bitmap.recycle();
            }
            Log2.debug("rotateBitmap(), after recycle(), availableMb=" + DeviceUtils.getAvailableMemoryMb());
            Bitmap rotatedPhoto = rotatedBitmap;
            if (rotatedPhoto.isRecycled()) {
                Log.logger.capture(new IllegalStateException("rotateBitmap: result is recycled!"));
                return null;
            }
            return rotatedPhoto;
        }
        return bitmap;
    }

    public static final Bitmap captureScreen(int x, int y, int w, int h) {
        // Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE, so a 100x50 region takes 20,000
        // bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // OpenGL returns rows bottom-up from its lower-left origin, hence the flip before the copy
        // into the Bitmap.
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        INSTANCE.flipVertically(buf, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);
        buf.clear();
        Intrinsics.checkNotNullExpressionValue(bitmap, "bitmap");
        return bitmap;
    }
}
