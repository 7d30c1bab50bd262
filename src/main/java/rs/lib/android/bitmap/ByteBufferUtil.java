/*
 * Allocates direct buffers for texture pixels while keeping a running byte total of them, and
 * decodes image files or assets into such buffers as RGBA pixels. createBuffer adds each
 * allocation's length to the total, and releaseBuffer subtracts the capacity in bytes, so
 * getUsedMemory reports what is still outstanding. Decoding goes through TextureUtil, which reads
 * ARGB pixels and reorders them before they are written through an int view.
 */
package rs.lib.android.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers for direct buffers that hold texture pixels; buffers from createBuffer must go back
 * through releaseBuffer.
 */
public final class ByteBufferUtil {
    public static final ByteBufferUtil INSTANCE = new ByteBufferUtil();

    private ByteBufferUtil() {
    }

    private static final AtomicLong usedMemory = new AtomicLong();

    public final ByteBuffer createBuffer(int length) {
        usedMemory.addAndGet(length);
        // Native byte order makes the int view's layout match the packing that
        // convert_argb_to_rgba picks from the same native order.
        return ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
    }

    /**
     * Decodes the image file into the buffer as RGBA pixels.
     */
    public final void loadFromPath(Buffer buffer, String path) {
        decodeInto(BitmapFactory.decodeFile(path), buffer, path);
    }

    public final void loadFromAsset(AssetManager assetManager, Buffer buffer, String path) {
        // The stream is closed on every path; any IOException while opening or reading is rethrown
        // as IllegalStateException naming the path.
        try (InputStream in = assetManager.open(path)) {
            decodeInto(BitmapFactory.decodeStream(in), buffer, path);
        } catch (IOException e) {
            throw new IllegalStateException("Asset missing: " + path, e);
        }
    }

    private static void decodeInto(Bitmap bitmap, Buffer buffer, String path) {
        if (bitmap == null) {
            throw new IllegalStateException("Image decode failed: " + path);
        }
        int[] pixels = TextureUtil.INSTANCE.getArgbPixels(bitmap);
        TextureUtil.INSTANCE.convert_argb_to_rgba(pixels, 0);
        // A ByteBuffer gets an int view in its own byte order; any other Buffer type fails the
        // cast. Rewinding the view leaves the original buffer's position untouched.
        IntBuffer ints = buffer instanceof IntBuffer ? (IntBuffer) buffer : ((ByteBuffer) buffer).asIntBuffer();
        ints.rewind();
        // Copies at most what fits: a larger image is cut off, and a smaller one leaves the
        // buffer's remaining ints as they were.
        ints.put(pixels, 0, Math.min(pixels.length, ints.remaining()));
        ints.rewind();
    }

    public final void releaseBuffer(Buffer buffer) {
        // Capacity counts elements, so an IntBuffer of 256 ints subtracts 1024 bytes, while a
        // ByteBuffer subtracts its capacity directly.
        usedMemory.addAndGet(-buffer.capacity() * (buffer instanceof IntBuffer ? 4L : 1L));
    }

    /**
     * Memory held by the buffers made by createBuffer, not by the Java heap.
     */
    public static final long getUsedMemory() {
        return usedMemory.get();
    }
}
