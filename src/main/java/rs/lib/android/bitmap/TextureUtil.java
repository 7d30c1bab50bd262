/*
 * Turns Android Bitmaps into texture data: either full-colour pixels repacked from ARGB into RGBA
 * byte order, or a single channel at one byte per pixel. createTexture reads the pixels, converts
 * them in place and wraps the result in an IntBufferBitmap, logging conversions that take over
 * half a second. createChannelTexture picks the alpha or red channel by the ids 1 and 2 and wraps
 * the bytes in a BufferTexture registered under the given name.
 */
package rs.lib.android.bitmap;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Log2;

public final class TextureUtil {
    public static final TextureUtil INSTANCE = new TextureUtil();
    /**
     * Channel ids accepted by createChannelTexture; any other value throws RuntimeException there.
     */
    private static int ALPHA_CHANNEL = 1;
    private static int RED_CHANNEL = 2;

    private TextureUtil() {
    }

    public static final IntBufferBitmap createTexture(Bitmap bitmap, String name, int backgroundColor) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(name, "name");
        int[] pixels = INSTANCE.getArgbPixels(bitmap);
        long startTime = System.currentTimeMillis();
        INSTANCE.convert_argb_to_rgba(pixels, backgroundColor);
        // Elapsed seconds; the info log reports this rounded down, so 1.7 s is logged as 1.0.
        float time = ((float) (System.currentTimeMillis() - startTime)) / 1000.0f;
        double timeFloor = Math.floor(time);
        if (time > 0.5d) {
            Log2.debug("convertARGB_8888toRGBA_8888(), width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ", " + time + "s");
            Log2.info("argb-rgba pause " + timeFloor);
        }
        return IntBufferBitmap.Companion.wrap(pixels, bitmap.getWidth(), bitmap.getHeight(), name);
    }

    public final int getAlphaChannelId() {
        return ALPHA_CHANNEL;
    }

    public final int getRedChannelId() {
        return RED_CHANNEL;
    }

    public final BufferTexture createChannelTexture(Bitmap bitmap, int channel, String name) {
        byte[] bytes;
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        if (channel == ALPHA_CHANNEL) {
            bytes = extractAlphaChannel(bitmap);
        } else if (channel == RED_CHANNEL) {
            bytes = extractRedChannel(bitmap);
        } else {
            throw new RuntimeException("Unexpected channel id=" + channel);
        }
        return BufferTexture.factory.create(bytes, bitmap.getWidth(), bitmap.getHeight(), name);
    }

    /**
     * Packs each ARGB pixel as R, G, B, A bytes in memory order; a fully transparent pixel takes
     * the background colour's RGB.
     */
    public final void convert_argb_to_rgba(int[] pixels, int backgroundColor) {
        // Native order decides the packing so that the int's bytes lie in memory as R, G, B, A; on
        // little-endian the low byte is stored first, so red goes in the low 8 bits.
        boolean littleEndian = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // A pixel with alpha 0 takes the background's RGB, with alpha kept at 0; for example,
            // background 0xFF336699 makes it 0x00336699.
            if ((c >>> 24) == 0) {
                c = backgroundColor & 0xffffff;
            }
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff, a = c >>> 24;
            // Example: 0x80102030 becomes 0x80302010 on little-endian and 0x10203080 on
            // big-endian, both laid out in memory as bytes 10 20 30 80.
            pixels[i] = littleEndian ? (a << 24) | (b << 16) | (g << 8) | r : (r << 24) | (g << 16) | (b << 8) | a;
        }
    }

    /**
     * Keeps the top byte of each pixel; out must hold at least pixels.length bytes, else
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public final void get_alpha_channel(int[] pixels, byte[] out) {
        for (int i = 0; i < pixels.length; i++) {
            out[i] = (byte) (pixels[i] >>> 24);
        }
    }

    public final void get_red_channel(int[] pixels, byte[] out) {
        for (int i = 0; i < pixels.length; i++) {
            // The byte cast keeps bits 16-23, the red channel: 0x80FF2010 gives 0xFF, stored as
            // the signed byte -1.
            out[i] = (byte) (pixels[i] >> 16);
        }
    }

    public final int[] getArgbPixels(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        // Row-major from the top-left, with stride equal to the width and one int per pixel.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    public final byte[] extractAlphaChannel(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // One byte per pixel, so a 256x256 bitmap gives 65,536 bytes.
        byte[] out = new byte[bitmap.getWidth() * bitmap.getHeight()];
        get_alpha_channel(pixels, out);
        return out;
    }

    /**
     * Same as extractAlphaChannel, but keeping the red byte of each pixel.
     */
    public final byte[] extractRedChannel(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] out = new byte[bitmap.getWidth() * bitmap.getHeight()];
        get_red_channel(pixels, out);
        return out;
    }
}
