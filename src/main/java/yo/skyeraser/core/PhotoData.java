package yo.skyeraser.core;

import android.graphics.Bitmap;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The photo being edited, its sky mask and its landscape; scale turns photo pixels into original pixels.
 */
public class PhotoData {
    public Bitmap photo;
    public Bitmap mask;
    public LandscapeInfo landscapeInfo;
    public float scale = 1f;
    public boolean hasBackup;

    public PhotoData(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    /**
     * A shallow copy: both objects share the same bitmaps and landscape info.
     */
    public PhotoData(PhotoData other) {
        photo = other.photo;
        mask = other.mask;
        landscapeInfo = other.landscapeInfo;
        scale = other.scale;
        hasBackup = other.hasBackup;
    }

    /** True when the photo was decoded at less than its full size. */
    public boolean isSampled() {
        return scale > 1f;
    }

    /** Drops the decoded photo, so the next load reads it again. */
    public void invalidate() {
        photo = null;
        // The scale resets with the photo, so isSampled is false until the next load.
        scale = 1f;
    }
}
