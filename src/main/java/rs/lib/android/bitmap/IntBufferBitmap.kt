/*
 * Holds pixel data in an IntBuffer as a TextureBase, either a freshly allocated buffer it owns or
 * a caller's IntArray that it only borrows. Each factory registers its key with TextureBase.
 * Release removes that key, frees the buffer only when owned, and drops the reference, so
 * isReleased becomes true and later loads fail in checkNotNull.
 */
package rs.lib.android.bitmap

import android.content.res.AssetManager
import java.nio.Buffer
import java.nio.IntBuffer

class IntBufferBitmap private constructor(private var intBuffer: IntBuffer?, w: Int, h: Int, owns: Boolean) :
    TextureBase() {
    override fun getBuffer(): Buffer? = intBuffer

    init {
        width = w
        height = h
        ownsBuffer = owns
    }

    override fun isReleased(): Boolean = intBuffer == null

    override fun loadFromAsset(assetManager: AssetManager, path: String) {
        ByteBufferUtil.INSTANCE.loadFromAsset(assetManager, checkNotNull(intBuffer), path)
    }

    override fun loadFromPath(path: String) {
        ByteBufferUtil.INSTANCE.loadFromPath(checkNotNull(intBuffer), path)
    }

    override fun release(key: String) {
        TextureBase.Companion.removeKey(key)
        val current = intBuffer
        if (ownsBuffer && current != null) {
            ByteBufferUtil.INSTANCE.releaseBuffer(current)
        }

        intBuffer = null
    }

    companion object {
        fun create(w: Int, h: Int, key: String): TextureBase {
            TextureBase.Companion.addKey(key)
            // Four bytes per pixel viewed as ints gives one int per pixel, so 2x3 allocates 24
            // bytes and 6 ints; rewinding first makes the view start at byte 0.
            val buffer = ByteBufferUtil.INSTANCE.createBuffer(w * h * 4).apply { rewind() }.asIntBuffer()
            return IntBufferBitmap(buffer, w, h, true)
        }

        fun wrap(array: IntArray, w: Int, h: Int, name: String): IntBufferBitmap {
            TextureBase.Companion.addKey(name)

            // owns is false, so release leaves the array with its caller instead of freeing it.
            return IntBufferBitmap(IntBuffer.wrap(array), w, h, false)
        }
    }
}
