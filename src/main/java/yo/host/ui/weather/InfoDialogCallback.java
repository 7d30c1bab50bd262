/*
 * An adapter set as the forecast settings view model's dialog listener. It casts its argument to
 * DialogMessage and shows it through the activity's onShowDialog.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

import yo.host.ui.landscape.common.model.DialogMessage;

public final class InfoDialogCallback implements Function1 {
    public final ForecastWeatherSettingsActivity activity;

    public InfoDialogCallback(ForecastWeatherSettingsActivity forecastWeatherSettingsActivity) {
        this.activity = forecastWeatherSettingsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        return this.activity.onShowDialog((DialogMessage) obj);
    }
}
