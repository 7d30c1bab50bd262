/*
 * The selection callback for the location screen's list: it casts the argument to Integer and
 * passes it to onPropertyChange, which forwards it to onItemClick.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

public final class LocationCallback implements Function1 {
    public final ForecastWeatherLocationSettingsActivity activity;

    public LocationCallback(ForecastWeatherLocationSettingsActivity forecastWeatherLocationSettingsActivity) {
        this.activity = forecastWeatherLocationSettingsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        return this.activity.onPropertyChange((Integer) obj);
    }
}
