/*
 * Confirmation screen for the location that was detected from the IP address. It shows that
 * location's title and asks whether it is the user's location. Yes and No go to the onboarding
 * controller's onConfirmationOk and onConfirmationNo. It needs a MainActivity host and a
 * controller that already holds an IP location.
 */
package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import rs.lib.mp.locale.Translator

import platform.android.app.BaseFragment

import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCache

class LocationConfirmationFragment: BaseFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, parent, false)
        // The host must be MainActivity; any other activity makes this cast throw.
        val onboardingController = (activity as MainActivity).getLocationOnboardingController()
        val rightButton = view.findViewById<View>(R.id.right_button) as Button
        // Only the Yes button is put in the activated state.
        rightButton.isActivated = true
        rightButton.text = Translator.translate("Yes")
        rightButton.setOnClickListener { onboardingController.onConfirmationOk() }
        val leftButton = view.findViewById<View>(R.id.left_button) as Button
        leftButton.text = Translator.translate("No")
        leftButton.setOnClickListener { onboardingController.onConfirmationNo() }
        val topText = view.findViewById<TextView>(R.id.top_text)!!
        // The controller shows this fragment only after an IP location is known, so a missing one
        // is treated as an error.
        val info = onboardingController.getIpLocation() ?: throw NullPointerException("ipLocationInfo is null")
        // The title comes from the cached location info looked up by the canonical id.
        val c = LocationInfoCache.findById(info.getCanonicalId())
        topText.text = c.formatTitle()
        val bottomText = view.findViewById<TextView>(R.id.bottom_text)!!
        bottomText.text = Translator.translate("Is this your location?")
        return view
    }

    /**
     * This fragment reports that it cannot be restored, since its content depends on the
     * controller's in-memory IP location.
     */
    override fun canRestore(): Boolean {
        return false
    }
}
