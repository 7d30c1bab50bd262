package platform.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Fragment whose subclasses build their view in doCreateView.
 */
public abstract class BaseFragment extends Fragment {
    protected String logTag = "BaseFragment";

    public void setLogTag(String tag) {
        logTag = tag;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doCreateView(inflater, container, savedInstanceState);
    }

    public abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
