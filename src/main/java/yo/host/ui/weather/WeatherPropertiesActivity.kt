/*
 * Titles itself and, on a fresh start only, adds the home location's properties fragment as the
 * whole content; open starts it with no extras.
 */
package yo.host.ui.weather

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import rs.lib.mp.locale.Translator
import yo.lib.mp.model.location.LocationManager

/**
 * Shows the home location's weather sources (WeatherPropertiesFragment); opened from the main
 * screen's menu and the weather options.
 */
class WeatherPropertiesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Translator.translate("Weather")
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second one.
        if (savedInstanceState != null) return
        // commitNow attaches the fragment before onCreate returns.
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, WeatherPropertiesFragment.newInstance(LocationManager.HOME_ID))
            .commitNow()
    }

    companion object {
        @JvmStatic
        fun open(activity: Activity) = activity.startActivity(Intent(activity, WeatherPropertiesActivity::class.java))
    }
}
