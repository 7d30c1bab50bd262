/*
 * Background loader that reloads a photo through PhotoCore and reattaches a mask, either the one
 * the caller already held or one restored from backup storage. The caller sets the photo data, the
 * mask requirement and the sampling before the loader starts. loadInBackground returns the
 * reloaded PhotoData, or null when the backup mask is missing, loading throws, or the photo (or a
 * required mask) is absent.
 */
package m.d.loader;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

import lib.base.graphics.IntSize;

import yo.comments.log.Logger;

import yo.skyeraser.core.BackupStorage;
import yo.skyeraser.core.PhotoCore;
import yo.skyeraser.core.PhotoData;

public class PhotoAndMaskLoader extends AsyncTaskLoader<PhotoData> {
    private boolean requireMask;
    /**
     * 0 means the kept mask is reattached as it is, without resampling.
     */
    private int sampling = 0;
    private PhotoData photoData;
    private Throwable loadError;

    public PhotoAndMaskLoader(Context context) {
        super(context);
    }

    @Override
    public PhotoData loadInBackground() {
        Bitmap backupMask = null;
        PhotoCore core = new PhotoCore(getContext());
        boolean ok = true;
        PhotoData coreData = null;
        Logger.debug("PhotoAndMaskLoader", "loadInBackground: hasBackup=%b", photoData.hasBackup);
        try {
            coreData = new PhotoData(photoData);
            // The backup restore runs only when neither bitmap is in memory; hasBackup is cleared
            // on both copies first, so the restore is attempted once.
            if (photoData.photo == null && photoData.mask == null && photoData.hasBackup) {
                photoData.hasBackup = false;
                coreData.hasBackup = false;
                Logger.debug("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ...");
                backupMask = BackupStorage.getInstance(getContext().getApplicationContext()).loadBitmap("mask");
                if (backupMask == null) {
                    Logger.error("PhotoAndMaskLoader", "loadInBackground: problem restoring mask!!!");
                    return null;
                }
                IntSize maskDownSizedSize = new IntSize();
                maskDownSizedSize.width = backupMask.getWidth();
                maskDownSizedSize.height = backupMask.getHeight();
                core.setMaskSize(maskDownSizedSize);
                core.setState(6);
                Logger.debug("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ok");
            } else {
                // keep the current mask aside while the photo data is reloaded
                backupMask = coreData.mask;
                photoData.mask = null;
                coreData.mask = null;
                photoData.invalidate();
                coreData.invalidate();
            }
            Logger.info("PhotoAndMaskLoader", "loadInBackground: invoking GC ...");
            // Requests a collection so that memory released by dropping the old mask reference can
            // be reclaimed before the photo is loaded.
            Runtime.getRuntime().gc();
            Logger.debug("PhotoAndMaskLoader", "loadInBackground: loading photoData ...");
            coreData = core.loadPhotoData(coreData);
            // When sampling is set and the reloaded photo is sampled, the kept mask is resampled
            // to match and the original is recycled; otherwise the kept mask replaces any mask the
            // load produced.
            if (sampling != 0 && coreData.photo != null && backupMask != null && coreData.isSampled()) {
                coreData.mask = core.sampleBitmap(backupMask, sampling);
                backupMask.recycle();
            } else if (coreData.photo != null && backupMask != null) {
                if (coreData.mask != null) {
                    coreData.mask.recycle();
                }
                coreData.mask = backupMask;
            }
            // Success needs a photo, and also a mask when requireMask is set.
            ok = coreData != null && coreData.photo != null && (!requireMask || coreData.mask != null);
        } catch (IOException | OutOfMemoryError t) {
            Logger.error("PhotoAndMaskLoader", "loadInBackground: error %s", t.toString());
            ok = false;
            loadError = t;
            t.printStackTrace();
            if (backupMask != null) {
                backupMask.recycle();
            }
        }
        Logger.debug("PhotoAndMaskLoader", "loadInBackground: success=%b", ok);
        if (ok) {
            return coreData;
        }
        return null;
    }

    public void setPhotoData(PhotoData photoData) {
        // The loader keeps its own PhotoData made by the copy constructor, so clearing mask and
        // hasBackup during loading changes that object, not the caller's reference.
        this.photoData = new PhotoData(photoData);
    }

    public void setRequireMask(boolean requireMask) {
        this.requireMask = requireMask;
    }

    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
