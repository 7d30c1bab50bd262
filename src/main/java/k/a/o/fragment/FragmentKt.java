package k.a.o.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class FragmentKt {
    /**
     * Removes the fragment with the given tag, if there is one.
     */
    public static final void removeFragmentWithTag(FragmentManager fragmentManager, String tag) {
        // Looks the fragment up by tag first, so a missing tag is a no-op and no empty transaction
        // is committed.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) fragmentManager.beginTransaction().remove(fragment).commit();
    }
}
