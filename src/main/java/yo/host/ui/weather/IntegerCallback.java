/*
 * The selection callback for the provider screen's list: it casts the argument to Integer and
 * forwards it to onProviderChange.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

public final class IntegerCallback implements Function1 {
    public final ForecastWeatherSettingsActivity activity;

    public IntegerCallback(ForecastWeatherSettingsActivity forecastWeatherSettingsActivity) {
        this.activity = forecastWeatherSettingsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        return this.activity.onProviderChange((Integer) obj);
    }
}
