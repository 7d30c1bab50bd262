/*
 * Abstract texture with a pixel size, a pixel buffer, loading from a path or asset, and release by
 * key. A static registry keeps the keys of live textures and a count of them for diagnostics.
 * addKey and removeKey post their changes through Platform.get().post, so the list and count
 * change later on the platform queue, not during the call. BufferTexture's factory adds a key on
 * creation, and its release removes it.
 */
package rs.lib.android.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Platform;

public abstract class TextureBase {
    public static final Companion Companion = new Companion(null);
    /**
     * Keys in the order their additions ran; duplicates are kept, and each removal drops one
     * occurrence.
     */
    private static final ArrayList<String> keys = new ArrayList<>();
    /**
     * Raised by each posted add and lowered by each posted remove.
     */
    public static long textureCount;
    public int height;
    /**
     * Read by BufferTexture.release to decide whether the buffer goes back to ByteBufferUtil's
     * accounting.
     */
    protected boolean ownsBuffer;
    public int width;

    public static final ArrayList<String> getKeys() {
        return keys;
    }

    public static final String describeKeys() {
        return Companion.buildKeyDescription();
    }

    public abstract Buffer getBuffer();

    public abstract boolean isReleased();

    public abstract void loadFromAsset(AssetManager assetManager, String path);

    public abstract void loadFromPath(String path);

    public abstract void release(String key);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Joins the keys with a newline after each, so the keys "a" and "b" give "a\nb\n".
         */
        public final String buildKeyDescription() {
            StringBuffer result = new StringBuffer();
            Iterator it = TextureBase.getKeys().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                result.append(key);
                result.append("\n");
            }
            String stringBuffer = result.toString();
            Intrinsics.checkNotNullExpressionValue(stringBuffer, "result.toString()");
            return stringBuffer;
        }

        /**
         * Queues removal of one occurrence of the key, together with a decrement of textureCount,
         * to run on the platform queue.
         */
        public static void removeKey(final String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            Platform.get().post(new Function0<Unit>() {
                @Override // kotlin.jvm.functions.Function0
                public Unit invoke() {
                    invoke_2();
                    return Unit.INSTANCE;
                }

                public final void invoke_2() {
                    TextureBase.textureCount--;
                    TextureBase.getKeys().remove(key);
                }
            });
        }

        /**
         * Queues the append and the increment together, so list length and count move as one.
         */
        public static void addKey(final String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            Platform.get().post(new Function0<Unit>() {
                @Override // kotlin.jvm.functions.Function0
                public Unit invoke() {
                    invoke_2();
                    return Unit.INSTANCE;
                }

                public final void invoke_2() {
                    TextureBase.textureCount++;
                    TextureBase.getKeys().add(key);
                }
            });
        }
    }
}
