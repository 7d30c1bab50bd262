package rs.lib.android.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Native helpers for buffers whose memory the native side allocates; buffers from createBuffer
 * must go back through releaseBuffer.
 */
public final class ByteBufferUtil {
    public static final ByteBufferUtil INSTANCE = new ByteBufferUtil();

    private ByteBufferUtil() {
    }

    public final native ByteBuffer createBuffer(int length);

    public final native void loadFromPath(Buffer buffer, String path);

    public final native void loadFromAsset(AssetManager assetManager, Buffer buffer, String path);

    public final native void releaseBuffer(Buffer buffer);

    /**
     * Reports memory held by the native side, not by the Java heap.
     */
    public static final native long getUsedMemory();
}
