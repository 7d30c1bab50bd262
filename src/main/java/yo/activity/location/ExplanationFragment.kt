package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import platform.android.app.BaseFragment
import rs.lib.mp.locale.Translator
import yo.app.R

/**
 * The onboarding screen shown while the location is being found.
 */
class ExplanationFragment : BaseFragment() {
    init {
        // Tag for this fragment's log lines.
        logTag = "ExplanationFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.location_explanation_fragment, container, false)
        // !! fails at once if the layout has no TextView with id text.
        view.findViewById<TextView>(R.id.text)!!.text = Translator.translate("Finding your location...")
        return view
    }

    /** Not restored from saved state: a recreated MainActivity starts the onboarding again. */
    override fun canRestore(): Boolean = false
}
