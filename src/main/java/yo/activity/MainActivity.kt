/*
 * On first creation adds MainFragment to the content view under its tag; when the location
 * manager's locationId is null, it then shows a LocationOnboardingController's fragment in front
 * with a fade and starts that controller. When the controller's resultSignal fires, the front
 * fragment is removed and MainFragment is told the location changed. Back presses reach the
 * controller first, permission results go to PermissionController, and the controller is stopped
 * on destroy.
 */
package yo.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import rs.lib.mp.event.EventListener
import ui.core.fragment.FragmentHost
import yo.activity.location.LocationOnboardingController
import yo.host.Host

/**
 * The launcher activity: it shows [MainFragment], and, while no home location is set, the
 * location onboarding in front of it.
 */
class MainActivity : AppCompatActivity(), FragmentHost<Fragment?> {
    private var onboardingController: LocationOnboardingController? = null
    private val permissionController = PermissionController(this)

    /**
     * The fragment shown in front of MainFragment, null when none; MainFragment is added without
     * it.
     */
    override var fragment: Fragment? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets MainFragment back from the FragmentManager, so it is added
        // only once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, MainFragment(), MainFragment.TAG)
                .commitNow()
        }
        // The onboarding fragments are not restored: a recreated activity starts it again.
        if (Host.geti().getModel().getLocationManager().locationId == null) startOnboarding()
    }

    private fun startOnboarding() {
        val controller = LocationOnboardingController(this)
        onboardingController = controller
        controller.resultSignal.addListener(object : EventListener<Boolean> {
            // The result value is ignored: any result ends onboarding.
            override fun onEvent(value: Boolean?) = finishOnboarding()
        })
        showFragmentWithAnimation(controller.createOnboardingFragment())
        controller.start()
    }

    private fun finishOnboarding() {
        fragment?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        fragment = null
        (supportFragmentManager.findFragmentByTag(MainFragment.TAG) as? MainFragment)?.onLocationChange()
    }

    /**
     * Throws IllegalStateException if onboarding was never started.
     */
    fun getLocationOnboardingController(): LocationOnboardingController = checkNotNull(onboardingController)

    fun getPermissionController(): PermissionController = permissionController

    override fun showFragmentWithAnimation(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        // The previous front fragment leaves in the same transaction, so only one stays in front.
        this.fragment?.let { transaction.remove(it) }
        transaction.add(android.R.id.content, fragment).commit()
        this.fragment = fragment
    }

    override fun onBackPressed() {
        // The controller consumes the press when it returns true; without a controller the default
        // back handling runs.
        if (onboardingController?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionController.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        onboardingController?.stop()
        super.onDestroy()
    }
}
