package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import yo.activity.MainFragment

/**
 * Stand-in for the splash ad (the ad service can't be had here): it shows no ad; opening it only
 * goes on with the start.
 */
class SplashAdStandIn(fragment: MainFragment, dialogLayoutId: Int, adPlaceholderId: Int) :
    NativeSplashAdController(fragment, dialogLayoutId, adPlaceholderId) {
    override fun doBuildDialog(rootView: View): AlertDialog.Builder = AlertDialog.Builder(fragment.requireContext()).setView(rootView)
}
