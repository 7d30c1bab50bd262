package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import lib.base.graphics.IntSize;

/**
 * The photo editor's engine: loads the landscape photo at a size the device can hold and samples masks to match.
 */
public class PhotoCore {
    /** Photos are decoded with their longer side at most this many pixels. */
    private static final int MAX_SIDE = 2048;

    /** Told about the core's changes by the editor screen that listens. */
    public interface Listener {
    }

    private final Context context;
    private IntSize maskSize;
    private int state;

    public PhotoCore(Context context) {
        this.context = context;
    }

    public void setMaskSize(IntSize size) {
        maskSize = size;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Decodes the landscape's photo.jpg when the data has no photo; the scale records the sampling.
     */
    public PhotoData loadPhotoData(PhotoData data) throws IOException {
        // A photo that is already decoded is returned as it is, without reading the file again.
        if (data.photo != null) return data;
        File file = new File(data.landscapeInfo.getLocalPath(), "photo.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // A missing file, or one BitmapFactory can't read, leaves no positive width.
        if (!file.exists() || options.outWidth <= 0) throw new IOException("Can't read " + file);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        data.photo = BitmapFactory.decodeFile(file.getPath(), options);
        if (data.photo == null) throw new IOException("Can't decode " + file);
        // Records the sample, so photo pixels map back to original ones (at scale 4, one pixel
        // stands for four).
        data.scale = sample;
        return data;
    }

    /** The bitmap scaled down by the sampling factor. */
    public Bitmap sampleBitmap(Bitmap bitmap, int sampling) {
        // Integer division, clamped to 1 pixel, e.g. 5x3 at sampling 4 gives 1x1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / sampling), Math.max(1, bitmap.getHeight() / sampling), true);
    }
}
