package k.a.o.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;

public final class FragmentKt {
    /**
     * Removes the fragment with the given tag, if there is one.
     */
    public static final void removeFragmentWithTag(i_2 o, String tag) {
        // Looks the fragment up by tag first, so a missing tag is a no-op and no empty transaction
        // is committed.
        Fragment f = o.e(tag);
        if (f != null) o.b().l(f).h();
    }
}
