package rs.lib.mp.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.AppLog;
import rs.lib.mp.Log;
import rs.lib.mp.debug.Tracer;

public final class Texture {
    private String path;
    private int[] textureIds;
    private int width;
    private int height;
    private int components;
    private int target;
    private int internalFormat;
    private int type;
    /**
     * Bits read by uploadTexture: 8 builds mipmaps, 2 and 1 choose the filter, 32 adds anisotropic
     * filtering to mipmapped textures, 16 clamps to edge instead of repeating.
     */
    private int flags;

    /**
     * Turning off premultiplication on API 19 and later keeps color channels unscaled by alpha, so
     * the uploaded bytes hold straight color. A stream that can't be decoded yields null, which
     * loadBitmap logs.
     */
    private final Bitmap decodeBitmap(InputStream ins) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= 19) {
            opts.inPremultiplied = false;
        }

        return BitmapFactory.decodeStream(ins, null, opts);
    }

    private final void uploadTexture(Buffer data, int flags) {
        // On entry the field holds the internal format; the switch rewrites the field to the
        // matching pixel format glTexImage2D needs as its format argument, while the local keeps
        // the internal one. GL_RG16F, for example, stays the internal format while the field
        // becomes GL_RG; unlisted formats such as GL_RGBA or GL_LUMINANCE serve as both.
        int innerFormat = this.internalFormat;
        switch (innerFormat) {
            case GLES30.GL_R8:
            case GLES30.GL_R16F:
            case GLES30.GL_R32F:
                this.internalFormat = GLES30.GL_RED;
                break;
            case GLES30.GL_RG8:
                this.internalFormat = GLES30.GL_RG;
                break;
            case GLES30.GL_RG16F:
                this.internalFormat = GLES30.GL_RG;
                break;
            case GLES30.GL_RG32F:
                this.internalFormat = GLES30.GL_RG;
                break;
            case GLES30.GL_RGB32F:
            case GLES30.GL_RGB16F:
                this.internalFormat = GLES20.GL_RGB;
                break;
            case GLES30.GL_RGBA32F:
            case GLES30.GL_RGBA16F:
                this.internalFormat = GLES20.GL_RGBA;
        }

        GLES20.glGenTextures(1, this.textureIds, 0);
        GLES20.glBindTexture(this.target, this.textureIds[0]);
        GLES20.glTexImage2D(this.target, 0, innerFormat, this.width, this.height, 0, this.internalFormat, this.type, data);
        // With bit 8, mipmaps are generated after the upload: bit 2 gives linear magnification
        // with nearest-mipmap selection, otherwise bit 1 gives nearest sampling throughout,
        // otherwise trilinear filtering.
        if ((flags & 8) != 0) {
            if ((flags & 2) != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
            } else if ((flags & 1) != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST);
            } else {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            }

            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);
            GLES20.glGenerateMipmap(this.target);
            // Uses the device's maximum anisotropy, capped at 8.
            if ((flags & 32) != 0) {
                float[] maxAnisotropy = new float[1];
                GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, maxAnisotropy, 0);
                GLES20.glTexParameterf(this.target, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(maxAnisotropy[0], 8.0F));
            }
        } else if ((flags & 1) != 0) {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        } else {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }

        if ((flags & 16) != 0) {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }

        // Binding 0 leaves no texture bound to the target on the active unit.
        GLES20.glBindTexture(this.target, 0);
        Tracer.trace("Texture.load()");
    }

    /**
     * A null bitmap is only logged, leaving id 0 and zero size. Otherwise the config picks the
     * format: ALPHA_8 uploads as one-byte luminance, RGB_565 as packed 16-bit RGB, and any other
     * config as four-byte RGBA.
     */
    private final void loadBitmap(Bitmap bitmap, int flags) {
        if (bitmap == null) {
            AppLog.error("Couldn't find " + this.path + " texture");
        } else {
            this.target = GLES20.GL_TEXTURE_2D;
            this.type = GLES20.GL_UNSIGNED_BYTE;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.components = 4;
            this.internalFormat = GLES20.GL_RGBA;
            if (bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
                this.internalFormat = GLES20.GL_LUMINANCE;
                this.components = 1;
            } else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
                this.internalFormat = GLES20.GL_RGB;
                this.type = GLES20.GL_UNSIGNED_SHORT_5_6_5;
                this.components = 3;
            }

            // Always 4 bytes per pixel. An ALPHA_8 or RGB_565 bitmap fills only the first part
            // of this buffer, one or two bytes per pixel, as its declared format reads it.
            ByteBuffer buffer = ByteBuffer.allocate(this.width * this.height * 4);
            Intrinsics.checkNotNullExpressionValue(buffer, "ByteBuffer.allocate(w * h * 4)");
            bitmap.copyPixelsToBuffer(buffer);
            ((Buffer)buffer).rewind();
            this.uploadTexture((Buffer)buffer, flags);
        }
    }

    /**
     * Selects texture unit unitId and binds this texture there, so a sampler set to that unit
     * reads it.
     */
    public final void activate(int unitId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unitId);
        GLES20.glBindTexture(this.target, this.textureIds[0]);
    }

    /**
     * Only logs when the id is not a live texture; it does not throw.
     */
    public final void checkValid() {
        if (!GLES20.glIsTexture(this.textureIds[0])) {
            AppLog.error("Not a texture");
        }

    }

    /**
     * Works through unit 0 and leaves this texture bound there.
     */
    public final void generateMipmaps() {
        this.activate(0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    public final String getPath() {
        return this.path;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getTextureHeight() {
        return this.height;
    }

    public final int getTextureId() {
        return this.textureIds[0];
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getTextureWidth() {
        return this.width;
    }

    public final void release() {
        GLES20.glDeleteTextures(1, this.textureIds, 0);
        this.textureIds[0] = 0;
    }

    public Texture(Context context, String filePath, int flags) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(filePath, "filePath");
            this.textureIds = new int[]{0};
            this.target = GLES20.GL_TEXTURE_2D;
            this.type = GLES20.GL_UNSIGNED_BYTE;
            this.path = filePath;
            this.flags = flags;
            InputStream ins;
            if (StringsKt.startsWith(filePath, "assets://", false)) {
                String assetPath = StringsKt.removePrefix(filePath, "assets://");
                ins = context.getAssets().open(assetPath);
                Intrinsics.checkNotNullExpressionValue(ins, "context.assets.open(relativePath)");
            } else {
                File f = new File(filePath);
                if (!f.isFile()) {
                    Log.setExtra("filePath", filePath);
                    Log.logException(new IllegalStateException("IMPORTANT! Texture file missing"));
                    return;
                }

                ins = (InputStream)(new FileInputStream(f));
            }

            Bitmap bm = this.decodeBitmap(ins);
            ins.close();
            this.loadBitmap(bm, flags);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uploads caller-supplied unsigned-byte pixels; one or two components use GLES 3 sized
     * formats, three or four the unsized RGB and RGBA. Any other count throws before GL is
     * touched.
     */
    public Texture(int w, int h, int componentCount, ByteBuffer ib, int flags) {
        Intrinsics.checkNotNullParameter(ib, "ib");
        this.textureIds = new int[]{0};
        this.target = GLES20.GL_TEXTURE_2D;
        this.type = GLES20.GL_UNSIGNED_BYTE;
        this.path = "";
        this.target = GLES20.GL_TEXTURE_2D;
        this.type = GLES20.GL_UNSIGNED_BYTE;
        this.flags = flags;
        this.width = w;
        this.height = h;
        this.components = componentCount;
        int format;
        switch (componentCount) {
            case 1:
                format = GLES30.GL_R8;
                break;
            case 2:
                format = GLES30.GL_RG8;
                break;
            case 3:
                format = GLES20.GL_RGB;
                break;
            case 4:
                format = GLES20.GL_RGBA;
                break;
            default:
                throw new IllegalArgumentException("Wrong components number = " + componentCount);
        }

        this.internalFormat = format;
        this.uploadTexture((Buffer)ib, flags);
    }

    /**
     * Allocates storage with no initial data. type 1 selects 16-bit float formats, type 2 32-bit
     * float formats, any other value 8-bit formats; components 4 with type 1 gives internal
     * GL_RGBA16F, pixel format GL_RGBA and data type GL_FLOAT.
     */
    public Texture(int w, int h, int components, int flags, int type) {
        this.textureIds = new int[]{0};
        this.target = GLES20.GL_TEXTURE_2D;
        this.type = GLES20.GL_UNSIGNED_BYTE;
        this.path = "";
        this.target = GLES20.GL_TEXTURE_2D;
        this.flags = flags;
        this.width = w;
        this.height = h;
        this.components = components;
        int format;
        switch (components) {
            case 1:
                if (type == 1) {
                    format = GLES30.GL_R16F;
                } else if (type == 2) {
                    format = GLES30.GL_R32F;
                } else {
                    format = GLES30.GL_R8;
                }

                this.internalFormat = format;
                break;
            case 2:
                if (type == 1) {
                    format = GLES30.GL_RG16F;
                } else if (type == 2) {
                    format = GLES30.GL_RG32F;
                } else {
                    format = GLES30.GL_RG8;
                }

                this.internalFormat = format;
                break;
            case 3:
                if (type == 1) {
                    format = GLES30.GL_RGB16F;
                } else if (type == 2) {
                    format = GLES30.GL_RGB32F;
                } else {
                    format = GLES20.GL_RGB;
                }

                this.internalFormat = format;
                break;
            case 4:
                if (type == 1) {
                    format = GLES30.GL_RGBA16F;
                } else if (type == 2) {
                    format = GLES30.GL_RGBA32F;
                } else {
                    format = GLES20.GL_RGBA;
                }

                this.internalFormat = format;
                break;
            default:
                throw new IllegalArgumentException("Wrong components number = " + components);
        }

        // Both float precisions upload with data type GL_FLOAT; only the internal format tells
        // them apart.
        if (type != 1 && type != 2) {
            format = GLES20.GL_UNSIGNED_BYTE;
        } else {
            format = GLES20.GL_FLOAT;
        }

        this.type = format;
        this.uploadTexture((Buffer)null, flags);
    }

    // Rethrows checked exceptions (e.g. from opening assets) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
