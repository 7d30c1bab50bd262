package ui.core.fragment

import androidx.fragment.app.Fragment

/**
 * An activity that shows one fragment at a time in front: [fragment] is the one shown.
 */
interface FragmentHost<F : Fragment?> {
    /**
     * With a nullable F, null means no fragment stands in front.
     */
    val fragment: F

    fun showFragmentWithAnimation(fragment: Fragment)
}
