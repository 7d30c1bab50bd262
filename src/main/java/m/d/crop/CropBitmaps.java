/*
 * Holds an optional photo and mask that take the place of the ones in the photo data, and recycles
 * whichever of them is set when its owner is destroyed.
 */
package m.d.crop;

import android.graphics.Bitmap;

public final class CropBitmaps {
    private Bitmap maskBitmap;
    private Bitmap photoBitmap;

    CropBitmaps() {
    }

    public final void setPhotoBitmap(Bitmap bitmap) {
        this.photoBitmap = bitmap;
    }

    public final void setMaskBitmap(Bitmap bitmap) {
        this.maskBitmap = bitmap;
    }

    public final Bitmap getPhotoBitmap() {
        return this.photoBitmap;
    }

    public final Bitmap getMaskBitmap() {
        return this.maskBitmap;
    }

    /**
     * Null slots are skipped, but the fields are not cleared, so the getters still return the
     * recycled bitmaps afterwards.
     */
    public final void recycleAll() {
        Bitmap bitmap = this.photoBitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        Bitmap bitmap2 = this.maskBitmap;
        if (bitmap2 != null) {
            bitmap2.recycle();
        }
    }
}
