/*
 * Puts a MainGlView into a bare FrameLayout and drives it with the fragment's lifecycle. The view
 * resumes and pauses with the fragment, and every resume asks its stage starter to update. An OK
 * activity result makes the starter reselect, and the starter and view are disposed when the view
 * goes. A splash ad dialog opens on a first creation when ads may be shown, and it is disposed
 * with the fragment. In debug builds a test controller follows start and stop. The menu opens the
 * wallpaper chooser, weather screens, sign-in and the landscape organizer.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.signin.SignInActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import rs.lib.mp.Debug
import yo.activity.guide.GuideController
import yo.app.R
import yo.app.view.ads.NativeSplashAdController
import yo.app.view.ads.SplashAdStandIn
import yo.host.billing.PurchaseState
import yo.wallpaper.LandscapeWallpaperService

/**
 * The main screen: the home location's landscape stage.
 */
class MainFragment : Fragment() {
    /**
     * Throws if the fragment is not attached or if the application is not a MainApp.
     */
    val app: MainApp
        get() = requireActivity().application as MainApp

    /**
     * Set in onCreateView and null after onDestroyView; every use goes through ?., so calls made
     * outside the view's lifetime do nothing.
     */
    var glView: MainGlView? = null
        private set
    private var testController: TestController? = null
    private var adController: NativeSplashAdController? = null
    private val guideController = GuideController(this)
    private val linkHandler = LinkHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Created only when Debug.enabled is set at creation; otherwise every testController call
        // is skipped.
        if (Debug.enabled) testController = TestController(this)
        val purchases = PurchaseState.INSTANCE
        // A null savedInstanceState means a first creation, so a recreated fragment does not open
        // the ad again.
        if (savedInstanceState == null && purchases.canShowAds() && !purchases.isAdFree()) {
            adController = SplashAdStandIn(this, R.layout.splash_ad_dialog, R.id.splash_ad_placeholder).also { it.openDialog() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        glView = MainGlView(inflater.context).also { root.addView(it) }
        return root
    }

    override fun onStart() {
        super.onStart()
        testController?.onStart()
        testController?.startTestsIfEnabled()
    }

    override fun onResume() {
        super.onResume()
        glView?.onResume()
        // Every resume refreshes the stage, just as a location change does.
        onLocationChange()
    }

    override fun onPause() {
        glView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        testController?.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // The stage goes on the GL thread before the view's dispose ends its thread controller.
        glView?.starter?.dispose()
        glView?.dispose()
        // After this, onLocationChange and activity results do nothing until a new view exists.
        glView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        adController?.dispose()
        super.onDestroy()
    }

    /** The organizer's choice is shown anew: it may be the landscape on screen, edited. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, so any request that returns RESULT_OK triggers a
        // reselect.
        if (resultCode == Activity.RESULT_OK) glView?.starter?.reselect()
    }

    /** The home location or its landscape, provider or station may have changed. */
    fun onLocationChange() {
        glView?.starter?.update()
    }

    fun getGuideController(): GuideController = guideController

    fun getLinkHandler(): LinkHandler = linkHandler

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_wallpaper -> LandscapeWallpaperService.openChooser(requireActivity())
            R.id.menu_weather -> yo.host.ui.weather.WeatherPropertiesActivity.open(requireActivity())
            R.id.menu_weather_options -> yo.host.ui.options.weather.WeatherOptionsActivity.open(requireActivity())
            R.id.menu_sign_in -> SignInActivity.open(requireActivity())
            // Started from this fragment, so the organizer's result comes back to this fragment's
            // onActivityResult.
            R.id.menu_organizer -> yo.host.ui.landscape.LandscapeOrganizerActivity.open(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        const val TAG = "main"
    }
}
