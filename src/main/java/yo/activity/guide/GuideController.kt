package yo.activity.guide

import android.widget.Toast
import yo.activity.MainFragment
import yo.app.R

/**
 * Shows the main screen's guide tips over the screen.
 */
class GuideController(private val fragment: MainFragment) {
    /** Shows the tip when it is enabled, visible and active. */
    fun showTip(tip: GuideTip) {
        if (!tip.enabled || !tip.visible || !tip.active) return
        // A tip without text shows the generic guide tip string.
        Toast.makeText(fragment.requireContext(), tip.text ?: fragment.getString(R.string.guide_tip), Toast.LENGTH_LONG).show()
    }
}
