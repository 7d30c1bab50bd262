package m.d.crop;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import m.d.editor.PhotoMaskContract;
import yo.app.R;
import yo.skyeraser.core.PhotoData;

/**
 * A step of the photo editor: shows a preview of the host's photo data, sets up its controls and saves
 * them when done. The host activity is the PhotoMaskContract.
 */
public abstract class BaseFragment extends Fragment {
    /** Editor mode of the blur step, the one with blur controls. */
    private static final int MODE_BLUR = 4;

    protected final String logTag;
    private int editorMode;

    public BaseFragment(String tag) {
        this.logTag = tag;
    }

    public void setEditorMode(int mode) {
        editorMode = mode;
    }

    public PhotoData getPhotoData() {
        // requireActivity throws when detached, and the cast fails unless the host implements
        // PhotoMaskContract.
        return ((PhotoMaskContract) requireActivity()).getPhotoData();
    }

    public boolean isChanged() {
        return false;
    }

    protected void setupControls() {
    }

    protected void saveSettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The mode is read when the view is made, so setEditorMode must come first; any mode but 4
        // gets the crop layout.
        return inflater.inflate(editorMode == MODE_BLUR ? R.layout.crop_blur_fragment : R.layout.crop_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.done).setOnClickListener(v -> new FragmentAction(this).invoke());
        setPreviewBitmap(getPhotoData().photo);
        setupControls();
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        ((ImageView) requireView().findViewById(R.id.preview)).setImageBitmap(bitmap);
    }

    /** Saves the settings when they changed, and leaves the step. */
    public void onDone() {
        // isChanged is false unless overridden, so by default nothing is saved.
        if (isChanged()) saveSettings();
        // The host's back-stack listener takes this pop as the end of the step.
        requireFragmentManager().popBackStack();
    }

    public void showProgress() {
        requireView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        requireView().findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
