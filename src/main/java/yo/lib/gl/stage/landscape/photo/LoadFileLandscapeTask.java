/*
 * Loads a photo landscape: it finds where the files live (a content URI read as a zip stream, an
 * asset folder, a local zip file or a local directory), picks a decode sample size from the photo
 * width against the smaller screen side, then decodes the photo and its optional mask. When
 * renderResultBitmap is set, the mask is optionally blurred and cut out of the photo, and the
 * result is posted to the main thread into resultBitmap. An out-of-memory error restarts decoding
 * with a doubled sample size until it passes 16. Errors end the task through
 * errorFinishThreadSafe.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.AppLog;
import base.app.ScreenInfo;
import app.device.DeviceUtils;
import base.app.util.CoreUtil;
import base.app.util.DisplayUtil;

import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import rs.lib.android.bitmap.BitmapUtil;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.io.StreamUtil;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.task.Task;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.BlurUtil;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public final class LoadFileLandscapeTask extends Task {
    /**
     * Tag of the task's AppLog.log lines.
     */
    private static final String LOG_TAG = "LoadFileLandscapeTask";

    /**
     * Passed to BitmapFactory as inSampleSize for the photo; set by loadSampleSize, then doubled
     * on each out-of-memory retry in doRun, which gives up once it would exceed 16.
     */
    private int bitmapSampleSize;

    private final LandscapeViewInfo viewInfo;
    /**
     * When true, doRun recycles the photo and mask at the end, so only a rendered result, if any,
     * survives the task.
     */
    private final boolean releaseMaskAndPhoto;
    /**
     * When true, doRun composes the masked photo and publishes it through resultBitmap on the main
     * thread.
     */
    private final boolean renderResultBitmap;
    /**
     * Starts holding null; SetResultBitmapAction fills it on the main thread after rendering.
     */
    private ObservableValue<Bitmap> resultBitmap;
    /**
     * renderLandscapeBitmap clears this field when it hands the bitmap over as the result, so
     * recycleBitmaps leaves that bitmap alone.
     */
    private Bitmap pictureBitmap;
    private Bitmap maskBitmap;
    /**
     * Set only when the local path is a regular file, which is opened as a zip; doRun closes it
     * when loading ends.
     */
    private ZipFile zipFile;
    /**
     * Set when the local path is not a regular file; entries are then read as plain files inside
     * it.
     */
    private File landscapeDir;

    public LoadFileLandscapeTask(LandscapeViewInfo viewInfo, boolean releaseMaskAndPhoto, boolean renderResultBitmap) {
        Intrinsics.checkNotNullParameter(viewInfo, "viewInfo");
        this.viewInfo = viewInfo;
        this.releaseMaskAndPhoto = releaseMaskAndPhoto;
        this.renderResultBitmap = renderResultBitmap;
        this.bitmapSampleSize = 1;
        this.resultBitmap = new ObservableValue<>(null);
    }

    @Override
    public void doRun() {
        AppLog.log(LOG_TAG, "doRun");
        // Only local paths set zipFile or landscapeDir; openInputStream needs one of them for
        // non-URL landscapes. Either one fails the task on an error, and loading stops.
        if (!checkLandscapeType() || !loadSampleSize()) {
            // zipFile may already be open when loadSampleSize fails, so it is closed here.
            IoUtils.closeSilently(this.zipFile);
            return;
        }
        // On out of memory retry with a doubled sample size
        while (this.bitmapSampleSize <= 16) {
            boolean retry = false;
            try {
                Bitmap readPhoto = readPhoto();
                this.pictureBitmap = readPhoto;
                CoreUtil.assertNotNull(readPhoto, "Can't load bitmap");
                if (this.pictureBitmap == null) {
                    AppLog.error("Can't load bitmap");
                    errorFinishThreadSafe(new RsError("error", "Can't load landscape"));
                    return;
                }
                // A mask left from an earlier attempt is recycled before reading a new one.
                Bitmap bitmap = this.maskBitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }
                Bitmap picture = this.pictureBitmap;
                if (picture == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // doRun passes orientation 0, so on this path the mask is only scaled, never
                // rotated.
                this.maskBitmap = readMask(picture, 0);
                if (this.pictureBitmap == null) {
                    throw new RuntimeException("myPictureBitmap is null");
                }
                if (this.renderResultBitmap) {
                    Bitmap renderLandscapeBitmap = renderLandscapeBitmap();
                    // renderLandscapeBitmap has already cleared pictureBitmap, so the finally
                    // block below cannot recycle the bitmap being posted, even though the main
                    // thread stores it later.
                    Platform.getMainThread().post(new SetResultBitmapAction(renderLandscapeBitmap, this));
                }
                return;
            } catch (IOException e) {
                errorFinishThreadSafe(new RsError("error", Translator.translate("Error"), e.getMessage()));
                return;
            } catch (OutOfMemoryError outOfMemory) {
                // Starting from 1, attempts run with 1, 2, 4, 8 and 16; the next doubling to 32
                // ends the task with an out-of-memory error.
                this.bitmapSampleSize *= 2;
                if (this.bitmapSampleSize <= 16) {
                    retry = true;
                    continue;
                }
                errorFinishThreadSafe(new RsError("error", Translator.translate("Error"), "Out of memory"));
                return;
            } finally {
                // Runs after every attempt, including one about to be retried; recycleBitmaps
                // nulls both fields, so a retry starts without stale bitmaps.
                if (this.releaseMaskAndPhoto || (this.renderResultBitmap && this.resultBitmap.getValue() == null)) {
                    recycleBitmaps();
                }
                // The zip stays open only for a retry.
                if (!retry) {
                    IoUtils.closeSilently(this.zipFile);
                }
            }
        }
    }

    private final boolean checkLandscapeType() {
        try {
            // Content and asset ids are read directly, so neither zipFile nor landscapeDir is set
            // for them.
            if (!isContentUrl() && !isAssetsUrl()) {
                String localPath = getLandscapeInfo().getLocalPath();
                if (localPath == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                File file = new File(localPath);
                // A regular file is treated as a zip archive; anything else, such as a directory,
                // becomes landscapeDir.
                if (file.isFile()) {
                    if (!file.exists()) {
                        errorFinishThreadSafe(new RsError("error", "file NOT found " + localPath));
                        return false;
                    }
                    // A file that is not a valid zip makes ZipFile throw an IOException, which is
                    // caught below.
                    this.zipFile = new ZipFile(file.getAbsolutePath());
                } else {
                    this.landscapeDir = file;
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            errorFinishThreadSafe(new RsError("error", Translator.translate("Error"), e.getMessage()));
        } catch (IOException e) {
            errorFinishThreadSafe(new RsError("error", Translator.translate("Error"), e.getMessage()));
        }
        return false;
    }

    private final LandscapeInfo getLandscapeInfo() {
        return this.viewInfo.getLandscapeInfo();
    }

    private final boolean isContentUrl() {
        return LandscapeInfo.Companion.isContentUrl(getLandscapeInfo().getId());
    }

    private final boolean isAssetsUrl() {
        return LandscapeInfo.Companion.isAssetsUrl(getLandscapeInfo().getId());
    }

    private final boolean loadSampleSize() {
        this.bitmapSampleSize = 1;
        InputStream inputStream = null;
        try {
            inputStream = openInputStream("photo.jpg");
            if (inputStream == null) {
                errorFinishThreadSafe(new RsError("error", "Can't open photo.jpg"));
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are read here; no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            // The smaller screen side is the target, so the result is the same in portrait and
            // landscape.
            int screenWidth = ScreenInfo.getWidth();
            int screenHeight = ScreenInfo.getHeight();
            // For example, a width of 4000 over the smaller screen side of 1080 is 3.7, which floors to 3
            // before CoreUtil.toSampleSize.
            this.bitmapSampleSize = CoreUtil.toSampleSize(MathKt.roundToInt((float) Math.floor((float) options.outWidth / RangesKt.coerceAtMost(screenWidth, screenHeight))));
            IoUtils.closeSilently(inputStream);
        } catch (IOException e) {
            IoUtils.closeSilently(inputStream);
            errorFinishThreadSafe(new RsError("error", Translator.translate("Error"), e.getMessage()));
            return false;
        } catch (IllegalArgumentException e) {
            errorFinishThreadSafe(new RsError("error", Translator.translate("Error"), e.getMessage()));
            return false;
        }
        AppLog.log(LOG_TAG, "loadSampleSize: " + this.bitmapSampleSize);
        return true;
    }

    /**
     * Returns a stream for one landscape entry, or null when a zip, content archive or directory
     * lacks it; a missing asset raises an IOException instead. For a content URI the archive is
     * scanned with ZipInputStream and returned positioned at the matching entry, so reading it
     * yields only that entry's bytes.
     */
    private final InputStream openInputStream(String fileName) throws IOException {
        Context context = ContextHolder.getContext();
        if (isContentUrl()) {
            String id = getLandscapeInfo().getId();
            InputStream openInputStream = context.getContentResolver().openInputStream(Uri.parse(id));
            ZipInputStream zipInputStream = new ZipInputStream(openInputStream);
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                if (Intrinsics.areEqual(nextEntry.getName(), fileName)) {
                    return zipInputStream;
                }
            }
            // No matching entry: the archive stream is closed and null is returned.
            zipInputStream.close();
            return null;
        } else if (isAssetsUrl()) {
            return ContextHolder.getContext().getAssets().open(this.viewInfo.getLandscapeInfo().getLocalPath() + '/' + fileName);
        } else {
            ZipFile zipFile = this.zipFile;
            if (zipFile != null) {
                ZipEntry entry = zipFile.getEntry(fileName);
                if (entry != null) {
                    return zipFile.getInputStream(entry);
                }
                return null;
            }
            // Reached only when zipFile is null, so landscapeDir is expected to be set.
            File file = new File(this.landscapeDir, fileName);
            return file.exists() ? new FileInputStream(file) : null;
        }
    }

    private final Bitmap readPhoto() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = this.bitmapSampleSize;
        // Mutable so renderLandscapeBitmap can draw onto the decoded photo with a Canvas.
        options.inMutable = true;
        Bitmap bitmap = null;
        try {
            String fileName = "photo.jpg";
            String id = this.viewInfo.getId();
            if (id != null) {
                // With a view id such as "night" the entry read is "night_photo.jpg".
                fileName = id + "_photo.jpg";
            }
            InputStream openInputStream = openInputStream(fileName);
            if (openInputStream == null) {
                throw new IOException("Error opening stream for " + fileName);
            }
            // The bytes are read once so the EXIF rotation and the decode both use them without
            // reopening the entry.
            byte[] bytes = StreamUtil.readBytes(openInputStream);
            openInputStream.close();
            int rotation = ExifUtils.getRotation(new ByteArrayInputStream(bytes));
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                // An undecodable photo is deleted from a landscape directory before failing; zip
                // archives are left as they are.
                removeBrokenFile(fileName);
                throw new IOException("Can't load photo");
            }
            return BitmapUtil.rotateBitmap(bitmap, rotation);
        } catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            throw e;
        }
    }

    private final void recycleBitmaps() {
        Bitmap pictureBitmap = this.pictureBitmap;
        if (pictureBitmap != null) {
            pictureBitmap.recycle();
            this.pictureBitmap = null;
        }
        Bitmap maskBitmap = this.maskBitmap;
        if (maskBitmap != null) {
            maskBitmap.recycle();
            this.maskBitmap = null;
        }
    }

    /**
     * Deletes only from landscapeDir; while a zip archive is open nothing is removed.
     */
    private final void removeBrokenFile(String fileName) {
        if (this.zipFile != null) {
            return;
        }
        File file = new File(this.landscapeDir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Builds the result from pictureBitmap in place; both return paths clear pictureBitmap, so the
     * returned bitmap belongs to the caller.
     */
    private final Bitmap renderLandscapeBitmap() {
        Bitmap mask;
        Bitmap bitmap = this.pictureBitmap;
        if (bitmap == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String localPath = getLandscapeInfo().getLocalPath();
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new RuntimeException("Unexpected bitmap dimensions, width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ", landscapeLocalPath=" + localPath);
        }
        // No mask: the photo is returned unchanged.
        if (this.maskBitmap == null) {
            this.pictureBitmap = null;
            return bitmap;
        }
        // Alpha is switched on so the pixels erased below become transparent.
        bitmap.setHasAlpha(true);
        Bitmap sourceMask = this.maskBitmap;
        if (sourceMask == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float blurRadius = this.viewInfo.getManifest().getBlurRadius();
        boolean blurred = blurRadius > 0.0f;
        if (blurred) {
            // Manifest blur scale s maps to 0.1 + 0.9·s, so 0 gives 0.1 and 1 gives 1.0; the
            // radius r maps to 24·r + 1, so r = 0.5 gives 13.
            float blurScale = (this.viewInfo.getManifest().getBlurScale() * 0.9f) + 0.1f;
            BlurUtil blurUtil = new BlurUtil(ContextHolder.getContext());
            mask = blurUtil.blurWithSampling(sourceMask, (blurRadius * 24.0f) + 1.0f, blurScale);
            Intrinsics.checkNotNullExpressionValue(mask, "blurUtil.blurWithSampling(mask, radius, scale)");
            blurUtil.dispose();
        } else {
            mask = sourceMask;
        }
        // Cut the masked area out of the photo
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        Paint paint = new Paint();
        // DST_OUT keeps the photo only where the mask is transparent; opaque mask pixels erase it,
        // and partial alpha from a blurred mask gives a soft edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(mask, 0.0f, 0.0f, paint);
        // Only the bitmap from blurWithSampling is recycled; the source mask stays in maskBitmap
        // for doRun's cleanup.
        if (blurred) {
            mask.recycle();
        }
        if (this.viewInfo.getManifest().isOutlineBlurRequired()) {
            throw new IllegalStateException("Check failed.");
        }
        this.pictureBitmap = null;
        return bitmap;
    }

    /**
     * Rewinds to the mark set in readMask; if reset fails, for example after reading past the mark
     * limit or with no mark at all, the entry is reopened, which may return null.
     */
    private final InputStream resetStream(InputStream inputStream, String fileName) throws IOException {
        try {
            inputStream.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(inputStream);
            inputStream = openInputStream(fileName);
        }
        return inputStream;
    }

    /**
     * Decodes the mask, named with the view id prefix like the photo, and fits it to the photo
     * width. Returns null when there is no mask; a failed decode also returns null after finishing
     * the task with an error.
     */
    public final Bitmap readMask(Bitmap photo, int orientation) throws IOException {
        Bitmap mask = null;
        InputStream inputStream = null;
        try {
            String fileName = "mask.png";
            String id = this.viewInfo.getId();
            if (id != null) {
                fileName = id + "_mask.png";
            }
            try {
                inputStream = openInputStream(fileName);
            } catch (FileNotFoundException e) {
                // No mask file, the landscape has no mask
                return null;
            }
            // A zip or directory without the mask gives a null stream: no mask either.
            if (inputStream == null) {
                return null;
            }
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            // ZipInputStream and similar streams cannot mark, so they are wrapped to allow a reset
            // after the bounds pass.
            if (!inputStream.markSupported()) {
                inputStream = new BufferedInputStream(inputStream);
            }
            // available() bounds how far the mark stays valid; resetStream reopens the entry if
            // the bounds decode reads further.
            inputStream.mark(inputStream.available());
            BitmapFactory.decodeStream(inputStream, null, boundsOptions);
            int maskWidth = boundsOptions.outWidth;
            int maskHeight = boundsOptions.outHeight;
            inputStream = resetStream(inputStream, fileName);
            if (inputStream == null) {
                throw new IllegalStateException("Required value was null.");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            boolean upscale;
            // A mask at least as large as the photo is downsampled by about the width ratio: a
            // 4000-wide mask over a 1000-wide photo gives 4 before toNearestPower2. A smaller mask
            // is decoded at full size and upscaled afterwards.
            if (maskHeight >= photo.getHeight() && maskWidth >= photo.getWidth()) {
                options.inSampleSize = PhotoTextureLoadTask.toNearestPower2(MathKt.roundToInt((float) maskWidth / photo.getWidth()), false);
                upscale = false;
            } else {
                options.inSampleSize = 1;
                upscale = true;
            }
            inputStream = resetStream(inputStream, fileName);
            mask = BitmapFactory.decodeStream(inputStream, null, options);
            if (mask == null) {
                removeBrokenFile(fileName);
                String details = "BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + options + ", landscape.url=" + getLandscapeInfo().getId();
                AppLog.report("mask_decode_error", "url=" + getLandscapeInfo().getId());
                errorFinishThreadSafe(new RsError("error", Translator.translate("Landscape load error"), details));
                return null;
            }
            float scale = 1.0f;
            if (upscale) {
                // The width ratio scales both axes, e.g. a 500-wide mask for a 1000-wide photo
                // gives 2.0.
                scale = (float) photo.getWidth() / maskWidth;
            }
            // No rotation and no enlargement: the decoded mask is returned as is.
            if (orientation == 0 && !(scale > 1)) {
                return mask;
            }
            try {
                Matrix matrix = new Matrix();
                matrix.setRotate(orientation);
                matrix.postScale(scale, scale);
                // The matrix is not the identity here, so a new bitmap is built and the decoded
                // one is recycled.
                Bitmap transformed = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), matrix, false);
                mask.recycle();
                mask = transformed;
                return mask;
            } catch (NullPointerException e) {
                // Report the failure and let the caller retry as on out of memory
                double availableMemory = DeviceUtils.getAvailableMemoryMb();
                int[] displaySize = DisplayUtil.getDisplaySize(ContextHolder.getContext());
                int displayWidth = displaySize[0];
                int displayHeight = displaySize[1];
                String sampleSizeText = String.format("mySampleSize: %d", this.bitmapSampleSize);
                String photoText = String.format("photo: w=%d, h=%d", photo.getWidth(), photo.getHeight());
                String maskText = String.format("mask: w=%d, h=%d", mask.getWidth(), mask.getHeight());
                String orientationText = String.format("orientation: %d", orientation);
                AppLog.report("NPE in readMask 2", "available memory: " + availableMemory + ";display: w=" + displayWidth + "h=" + displayHeight
                        + ";" + sampleSizeText + ";" + photoText + ";" + maskText + ";" + orientationText + ";");
                // The outer catch recycles the decoded mask before doRun retries with a doubled
                // sample size.
                throw new OutOfMemoryError("NPE in read mask");
            }
        } catch (OutOfMemoryError e) {
            if (mask != null) {
                mask.recycle();
            }
            throw e;
        } catch (IllegalArgumentException e) {
            errorFinishThreadSafe(new RsError("error", Translator.translate("Landscape load error"), e.getMessage()));
            return mask;
        } finally {
            // Closes whichever stream is current, including one reopened by resetStream.
            IoUtils.closeSilently(inputStream);
        }
    }

    /**
     * Holds the rendered bitmap; its value is set on the main thread by SetResultBitmapAction.
     */
    public final ObservableValue<Bitmap> getResultBitmap() {
        return this.resultBitmap;
    }

    public final void setResultBitmap(ObservableValue<Bitmap> resultBitmap) {
        this.resultBitmap = resultBitmap;
    }

    /**
     * Null after rendering, or after cleanup in doRun.
     */
    public final Bitmap getPictureBitmap() {
        return this.pictureBitmap;
    }

    public final Bitmap getMaskBitmap() {
        return this.maskBitmap;
    }

    public final LandscapeViewInfo getViewInfo() {
        return this.viewInfo;
    }
}
