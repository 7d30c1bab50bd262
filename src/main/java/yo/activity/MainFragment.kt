package yo.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import yo.app.R

/**
 * The main screen.
 */
class MainFragment : Fragment() {
    val app: MainApp
        get() = requireActivity().application as MainApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(inflater.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_weather -> yo.host.ui.weather.WeatherPropertiesActivity.open(requireActivity())
            R.id.menu_weather_options -> yo.host.ui.options.weather.WeatherOptionsActivity.open(requireActivity())
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        const val TAG = "main"
    }
}
