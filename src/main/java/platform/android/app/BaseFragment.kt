package platform.android.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The program's fragment base: subclasses build their view in doCreateView, name themselves in
 * logs by logTag, and say by canRestore whether they may come back from saved state (if not, a
 * restored one takes itself away).
 */
open class BaseFragment : Fragment() {
    @JvmField
    var logTag = "BaseFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A fragment that cannot be restored removes itself and shows no view; the removal commits
        // later, not at once.
        if (savedInstanceState != null && !canRestore()) {
            requireFragmentManager().beginTransaction().remove(this).commit()
            return null
        }
        return doCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The default builds no view.
     */
    open fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    open fun canRestore(): Boolean = true

    /** Back pressed in the host activity; true when the fragment took it. */
    open fun doBackPressed(): Boolean = false

    /** The host activity's intent. */
    fun getIntent(): Intent = requireActivity().intent

    /** Ends the host activity with this result. */
    fun finishWithResult(resultCode: Int, data: Intent?) {
        // The result is set before finish so that it goes back with the closing activity.
        requireActivity().setResult(resultCode, data)
        requireActivity().finish()
    }
}
