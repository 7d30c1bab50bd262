/*
 * A no-argument adapter set as the forecast settings view model's finish listener; invoking it
 * calls the activity's onFinish, which finishes the activity.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function0;

public final class FinishCallback implements Function0 {
    public final ForecastWeatherSettingsActivity activity;

    public FinishCallback(ForecastWeatherSettingsActivity forecastWeatherSettingsActivity) {
        this.activity = forecastWeatherSettingsActivity;
    }

    @Override
    public final Object invoke() {
        return this.activity.onFinish();
    }
}
