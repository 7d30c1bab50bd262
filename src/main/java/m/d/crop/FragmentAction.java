/*
 * Wraps a fragment's onDone in a no-argument Kotlin function so that it can be passed as a
 * callback; invoking it always returns null.
 */
package m.d.crop;

import kotlin.jvm.functions.Function0;

public final class FragmentAction implements Function0 {
    public final BaseFragment fragment;

    public FragmentAction(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        this.fragment.onDone();
        return null;
    }
}
