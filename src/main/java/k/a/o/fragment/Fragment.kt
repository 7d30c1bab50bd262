package k.a.o.fragment

import androidx.fragment.app.FragmentManager

/**
 * Removes the fragment with the given tag, if there is one.
 */
fun FragmentManager.removeFragmentWithTag(tag: String) {
    // Looks the fragment up by tag first, so a missing tag is a no-op and no empty transaction
    // is committed.
    val fragment = findFragmentByTag(tag)
    if (fragment != null) beginTransaction().remove(fragment).commit()
}
