/*
 * A texture whose pixel data sits in a ByteBuffer, where a null buffer marks it as released.
 * Factory.create wraps a caller's byte array and registers the key with TextureBase's key list. It
 * marks the buffer as not owned, so release does not subtract it from ByteBufferUtil's memory
 * total. The load methods decode an image into the existing buffer. release removes the key and
 * drops the buffer, after which loads throw IllegalStateException.
 */
package rs.lib.android.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BufferTexture extends TextureBase {
    public static final Factory factory = new Factory(null);
    private ByteBuffer buffer;

    private BufferTexture(ByteBuffer buffer, int width, int height, boolean ownsBuffer) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.ownsBuffer = ownsBuffer;
    }

    /**
     * Public entry to the private constructor; the marker argument is ignored.
     */
    public /* synthetic */ BufferTexture(ByteBuffer buffer, int width, int height, boolean ownsBuffer, DefaultConstructorMarker marker) {
        this(buffer, width, height, ownsBuffer);
    }

    @Override // rs.lib.android.bitmap.TextureBase
    public boolean isReleased() {
        // Released exactly when release has cleared the buffer.
        return this.buffer == null;
    }

    @Override // rs.lib.android.bitmap.TextureBase
    public Buffer getBuffer() {
        return this.buffer;
    }

    @Override // rs.lib.android.bitmap.TextureBase
    public void loadFromPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        ByteBufferUtil byteBufferUtil = ByteBufferUtil.INSTANCE;
        ByteBuffer byteBuffer = this.buffer;
        if (byteBuffer != null) {
            byteBufferUtil.loadFromPath(byteBuffer, path);
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    @Override // rs.lib.android.bitmap.TextureBase
    public void loadFromAsset(AssetManager assetManager, String path) {
        Intrinsics.checkNotNullParameter(assetManager, "assetManager");
        Intrinsics.checkNotNullParameter(path, "path");
        ByteBufferUtil byteBufferUtil = ByteBufferUtil.INSTANCE;
        ByteBuffer byteBuffer = this.buffer;
        if (byteBuffer != null) {
            byteBufferUtil.loadFromAsset(assetManager, byteBuffer, path);
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    @Override // rs.lib.android.bitmap.TextureBase
    public void release(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        ByteBuffer buffer = this.buffer;
        // Only an owned buffer is handed back to ByteBufferUtil's memory accounting; a wrapped
        // array was never counted there.
        if (this.ownsBuffer && buffer != null) {
            ByteBufferUtil.INSTANCE.releaseBuffer(buffer);
        }
        // Key removal is posted, so the key list changes later on the platform queue, while
        // isReleased turns true at once.
        TextureBase.Companion.removeKey(key);
        this.buffer = null;
    }

    public static final class Factory {
        private Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The key must be non-null; width and height are stored as given and are not checked
         * against the array length.
         */
        public final BufferTexture create(byte[] array, int width, int height, String key) {
            Intrinsics.checkNotNullParameter(array, "array");
            TextureBase.Companion companion = TextureBase.Companion;
            Intrinsics.checkNotNull(key);
            companion.addKey(key);
            Factory factory = BufferTexture.factory;
            // ByteBuffer.wrap shares the array rather than copying it, so later writes to the
            // array show in the texture.
            ByteBuffer buffer = ByteBuffer.wrap(array);
            Intrinsics.checkNotNullExpressionValue(buffer, "ByteBuffer.wrap(array)");
            return new BufferTexture(buffer, width, height, false, null);
        }
    }
}
