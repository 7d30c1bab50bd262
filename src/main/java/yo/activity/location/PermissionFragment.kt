package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import platform.android.app.BaseFragment
import rs.lib.mp.locale.Translator
import yo.activity.MainActivity
import yo.app.R

/**
 * The first onboarding screen: it tells why the location permission is asked for; Next asks.
 */
class PermissionFragment : BaseFragment() {
    init {
        logTag = "PermissionFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.location_permission_fragment, container, false)
        // Texts are set in code through Translator, replacing the layout's own.
        view.findViewById<TextView>(R.id.text)!!.text =
            Translator.translate("Allow access to your location to see the weather where you are")
        // !! fails at once if the layout has no next_button.
        val nextButton = view.findViewById<Button>(R.id.next_button)!!
        nextButton.text = Translator.translate("Next")
        // Needs MainActivity as host with an onboarding started; otherwise the cast or
        // checkNotNull throws.
        nextButton.setOnClickListener {
            (activity as MainActivity).getLocationOnboardingController().onExplanationNext()
        }
        return view
    }

    /** Not restored from saved state: a recreated MainActivity starts the onboarding again. */
    override fun canRestore(): Boolean = false
}
