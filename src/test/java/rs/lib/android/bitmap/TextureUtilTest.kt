/*
 * Checks how TextureUtil turns a 2x1 ARGB bitmap into texture buffers. createTexture gives one int
 * per pixel holding R, G, B, A bytes, with fully transparent pixels taking the background colour,
 * and registers the texture under its key until it is released. createChannelTexture copies one
 * channel into a byte per pixel and rejects an unknown channel id with an exception.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextureUtilTest {
    /**
     * Pixel 0 is opaque orange (R FF, G 80, B 00) and pixel 1 is fully transparent.
     */
    private fun bitmap(): Bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply {
        setPixel(0, 0, 0xFFFF8000.toInt())
        setPixel(1, 0, 0x00000000)
    }

    @Test
    fun rgbaTextureKeepsChannelOrderAndFillsTransparentWithBackground() {
        // Expected bytes: FF 80 00 FF for the orange pixel, then 00 00 FF 00 for the transparent
        // one, which takes the blue background colour and keeps alpha 0.
        val texture = TextureUtil.createTexture(bitmap(), "sky", 0x0000FF)
        val ints = (texture.buffer as java.nio.IntBuffer)
        // Writing the ints back in native order recovers the bytes as they lie in memory.
        val bytes = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
        bytes.asIntBuffer().put(intArrayOf(ints.get(0), ints.get(1)))
        assertArrayEquals(byteArrayOf(-1, -128, 0, -1, 0, 0, -1, 0), bytes.array())
        // The key appears only after the main looper runs, and release likewise needs another
        // idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TextureBase.getKeys().contains("sky"))
        texture.release("sky")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texture.isReleased)
        assertFalse(TextureBase.getKeys().contains("sky"))
    }

    @Test
    fun channelTexturesHoldOneBytePerPixel() {
        val util = TextureUtil.INSTANCE
        val alpha = util.createChannelTexture(bitmap(), util.alphaChannelId, "mask")
        // Alpha is FF for the opaque pixel and 00 for the transparent one; the red channel of
        // pixel 0 is FF.
        assertArrayEquals(byteArrayOf(-1, 0), (alpha.buffer as ByteBuffer).array())
        val red = util.createChannelTexture(bitmap(), util.redChannelId, "red")
        assertEquals(-1, (red.buffer as ByteBuffer).get(0).toInt())
        try {
            // Channel 7 must throw, with "channel" in the message.
            util.createChannelTexture(bitmap(), 7, "x")
            throw AssertionError("channel 7 accepted")
        } catch (e: RuntimeException) {
            assertTrue(e.message!!.contains("channel"))
        }
    }
}
