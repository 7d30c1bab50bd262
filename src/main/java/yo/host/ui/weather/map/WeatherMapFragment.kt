/*
 * Shows the selected station's current weather on the map. It observes the weather LiveData of the
 * activity-scoped StationsMapViewModel and switches among progress, temperature and icon views for
 * each Resource posted. onStart() asks the view model to refresh the weather and onStop() cancels
 * any running download, so weather loads only while the fragment is started.
 */
package yo.host.ui.weather.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import rs.lib.AppLog
import lib.android.ui.view.util.setVisible
import yo.app.R
import yo.host.ui.landscape.repository.Resource
import yo.host.ui.weather.currentsettings.ProviderInfo
import platform.android.app.BaseFragment

class WeatherMapFragment : BaseFragment() {
    private lateinit var viewModel: StationsMapViewModel

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppLog.info("StationWeatherFragment", "doCreateView")
        rootView = inflater.inflate(R.layout.station_description_weather_layout, container, false) as ViewGroup
        // The view model is scoped to the activity, so this fragment shares the selection and the
        // station list with the map that owns the view model.
        viewModel = ViewModelProviders.of(checkNotNull(activity)).get(StationsMapViewModel::class.java)
        // A null value would throw here, so only non-null Resources may be posted to this
        // LiveData. The observer lives as long as this view, so a view made anew adds only its own.
        viewModel.getWeatherLiveData().observe(viewLifecycleOwner, Observer { result ->
            bindLoadResult(checkNotNull(result))
        })
        return rootView
    }

    override fun onDestroyView() {
        AppLog.info("StationWeatherFragment", "onDestroyView")
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // A download cancelled in onStop() is started again here, or a cached result is posted
        // instead.
        viewModel.refreshSelectedWeather()
    }

    override fun onStop() {
        // Cancelling means a result that arrives while stopped is never delivered. Unless the
        // weather was cached, the next onStart() fetches it again.
        viewModel.cancelLoad()

        super.onStop()
    }

    private fun getProgressView(): View {
        return rootView.findViewById<View>(R.id.progress)!!
    }

    private fun getTemperatureView(): TextView {
        return rootView.findViewById<TextView>(R.id.temperature)!!
    }

    private fun getWeatherIconView(): ImageView {
        return rootView.findViewById<ImageView>(R.id.weather_icon)!!
    }

    /**
     * Hides the temperature and icon first, so an error or loading state with no data shows only
     * the progress view or nothing at all.
     */
    private fun bindLoadResult(result: Resource<ProviderInfo>) {
        getProgressView().setVisible(result.isLoading())
        getTemperatureView().setVisible(false)
        getWeatherIconView().setVisible(false)
        val weather = result.getData()
        if (weather != null) {
            bindWeather(weather)
        }
    }

    /**
     * The icon is shown whenever data exists, because createWeatherDisplay() always sets one. The
     * temperature appears only when a non-empty string was formatted.
     */
    private fun bindWeather(weather: ProviderInfo) {
        val hasTemp = !weather.temperature.isNullOrEmpty()
        getTemperatureView().setVisible(hasTemp)

        if (hasTemp) {
            getTemperatureView().text = weather.temperature
        }

        getWeatherIconView().setVisible(true)
        getWeatherIconView().setImageResource(weather.iconId)
    }

    private lateinit var rootView: ViewGroup
}
