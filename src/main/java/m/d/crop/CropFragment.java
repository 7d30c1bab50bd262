/*
 * Blur-tuning editor screen: two seek bars choose a blur radius and a sampling scale for the
 * photo's mask, and each change recomposes a preview from the photo and the blurred mask.
 * setupControls reads the saved values from the default view's manifest, attaches listeners that
 * call applyBlur and draws the first preview. saveSettings writes the bar positions back as
 * fractions, and isChanged compares them with the manifest. onCreate must run before any preview
 * because it creates the blur helper, and onDestroy disposes that helper and recycles bitmaps held
 * in CropBitmaps.
 */
package m.d.crop;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

import app.photo.image.BitmapCompositor;
import yo.comments.log.Logger;

import rs.lib.mp.Debug;
import rs.lib.mp.Platform;
import rs.lib.mp.event.Event;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.photo.LoadFileLandscapeTask;
import yo.lib.utils.BlurUtil;
import yo.skyeraser.core.PhotoData;

public final class CropFragment extends BaseFragment {
    private BlurUtil blurUtil;
    /**
     * Filled only by the debug reload in setupControls; while a slot is empty, the photo data's
     * own photo or mask is used instead.
     */
    private final CropBitmaps bitmaps = new CropBitmaps();

    public CropFragment() {
        super("CropFragment");
        setEditorMode(4);
    }

    /**
     * Static accessor that lets the anonymous callbacks in setupControls reach the override
     * bitmaps.
     */
    public static final CropBitmaps getBitmaps(CropFragment fragment) {
        return fragment.bitmaps;
    }

    public static final void onSeekChanged(CropFragment fragment) {
        fragment.applyBlur();
    }

    private final SeekBar getRadiusSeekBar() {
        View findViewById = getRootView().findViewById(yo.app.R.id.blur_radius);
        return (SeekBar) findViewById;
    }

    private final SeekBar getSamplingSeekBar() {
        View findViewById = getRootView().findViewById(yo.app.R.id.blur_sampling);
        return (SeekBar) findViewById;
    }

    /**
     * Prefers the mask loaded by the debug reload and otherwise falls back to the mask held in the
     * photo data.
     */
    private final Bitmap getMaskBitmap() {
        Bitmap maskBitmap = bitmaps.getMaskBitmap();
        if (maskBitmap != null) {
            return maskBitmap;
        }
        Bitmap bitmap = getPhotoData().mask;
        return bitmap;
    }

    private final Bitmap getPhotoBitmap() {
        Bitmap photoBitmap = bitmaps.getPhotoBitmap();
        if (photoBitmap != null) {
            return photoBitmap;
        }
        Bitmap bitmap = getPhotoData().photo;
        return bitmap;
    }

    /**
     * Throws instead of returning null once the view is gone, so the seek-bar lookups only work
     * between view creation and destruction.
     */
    private final View getRootView() {
        View view = getView();
        if (view != null) {
            return view;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    private final void applyBlur() {
        PhotoData photoData = getPhotoData();
        float radiusProgress = ((float) getRadiusSeekBar().getProgress()) / ((float) getRadiusSeekBar().getMax());
        // Radius spans 1 to 25, e.g. progress 50 of 100 gives the fraction 0.5 and a radius of 1 +
        // 24 * 0.5 = 13.
        float radius = 1.0f + (24.0f * radiusProgress);
        float samplingProgress = ((float) getSamplingSeekBar().getProgress()) / ((float) getSamplingSeekBar().getMax());
        // Scale spans 0.1 to 1.0, e.g. progress 50 of 100 gives 0.1 + 0.9 * 0.5 = 0.55.
        float scale = 0.1f + (0.9f * samplingProgress);
        Logger.debug(logTag, "onApplyBlur: scale=" + scale + ", radius=" + radius);
        BlurUtil blurUtil = this.blurUtil;
        if (blurUtil != null) {
            Bitmap blurredScaledDownMask = blurUtil.blurWithSampling(getMaskBitmap(), radius, scale);
            Bitmap bitmap = BitmapCompositor.compose(photoData.landscapeInfo, getPhotoBitmap(), blurredScaledDownMask);
            // The blurred mask is only needed for composing and is recycled straight after.
            blurredScaledDownMask.recycle();
            setPreviewBitmap(bitmap);
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Compares raw bar fractions with the manifest values, which saveSettings stores in the same
     * 0..1 form, e.g. progress 37 of 100 gives 0.37 and matches a stored 0.37.
     */
    @Override
    public boolean isChanged() {
        float radiusProgress = ((float) getRadiusSeekBar().getProgress()) / ((float) getRadiusSeekBar().getMax());
        float samplingProgress = ((float) getSamplingSeekBar().getProgress()) / ((float) getSamplingSeekBar().getMax());
        PhotoData photoData = getPhotoData();
        if (photoData == null) {
            return false;
        }
        LandscapeViewInfo landscapeView = photoData.landscapeInfo.getDefaultView();
        if (radiusProgress == landscapeView.getManifest().getBlurRadius() && samplingProgress == landscapeView.getManifest().getBlurScale()) {
            return false;
        }
        return true;
    }

    @Override
    protected void setupControls() {
        PhotoData photoData = getPhotoData();
        if (photoData != null) {
            LandscapeViewInfo landscapeInfo = photoData.landscapeInfo.getDefaultView();
            getRadiusSeekBar().setMax(100);
            // Manifest blur values are fractions from 0 to 1, so a stored 0.25 becomes progress 25
            // of 100.
            getRadiusSeekBar().setProgress(MathKt.roundToInt(((float) getRadiusSeekBar().getMax()) * landscapeInfo.getManifest().getBlurRadius()));
            // The listener is attached after the saved progress is set, so loading that value does
            // not call applyBlur; the first preview is drawn once, at the end of setup.
            getRadiusSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    CropFragment.onSeekChanged(CropFragment.this);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            getSamplingSeekBar().setMax(100);
            // Both bars have a maximum of 100, so the saved scale maps onto the bar in the same
            // way as the radius.
            getSamplingSeekBar().setProgress(MathKt.roundToInt(((float) getRadiusSeekBar().getMax()) * landscapeInfo.getManifest().getBlurScale()));
            getSamplingSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    CropFragment.onSeekChanged(CropFragment.this);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The first preview uses the photo data's bitmaps; in debug mode it is drawn again
            // after the file reload below finishes.
            applyBlur();
            if (Debug.enabled) {
                showProgress();
                final LoadFileLandscapeTask loadTask = new LoadFileLandscapeTask(getPhotoData().landscapeInfo.getDefaultView(), false, false);
                loadTask.onFinishSignal.add(new Function1<Event, Unit>() {
                    @Override
                    public Unit invoke(Event event) {
                        hideProgress();
                        CropFragment.getBitmaps(CropFragment.this).setPhotoBitmap(loadTask.getPictureBitmap());
                        CropFragment.getBitmaps(CropFragment.this).setMaskBitmap(loadTask.getMaskBitmap());
                        // The rebuild is posted to the main thread because it reads the seek bars
                        // and sets the preview.
                        Platform.getMainThread().post(new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                CropFragment.onSeekChanged(CropFragment.this);
                                return Unit.INSTANCE;
                            }
                        });
                        return Unit.INSTANCE;
                    }
                });
                loadTask.start();
            }
        }
    }

    @Override
    protected void saveSettings() {
        PhotoData photoData = getPhotoData();
        if (photoData != null) {
            LandscapeViewInfo landscapeView = photoData.landscapeInfo.getDefaultView();
            // Stored as a fraction of the bar maximum, e.g. progress 60 of 100 saves 0.6, not the
            // 1..25 radius used for blurring.
            float radius = ((float) getRadiusSeekBar().getProgress()) / ((float) getRadiusSeekBar().getMax());
            landscapeView.getManifest().setBlurRadius(radius);
            float scale = ((float) getSamplingSeekBar().getProgress()) / ((float) getSamplingSeekBar().getMax());
            landscapeView.getManifest().setBlurScale(scale);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.blurUtil = new BlurUtil(getActivity());
    }

    @Override
    public void onDestroy() {
        BlurUtil blurUtil = this.blurUtil;
        if (blurUtil != null) {
            blurUtil.dispose();
        }
        // Only bitmaps loaded by the debug reload are recycled; the photo data's own bitmaps are
        // left alone.
        this.bitmaps.recycleAll();
        super.onDestroy();
    }
}
