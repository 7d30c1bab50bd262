/*
 * onViewCreated must run first. It picks the location (the extra's, else home), sets the title,
 * reads the selected provider and starts a ProviderListController whose item changes go to
 * itemChangeListener. onItemClick writes the choice to the location's store or to the global
 * WeatherProviders setting and marks the state changed. handleBackPressed, onDialogConfirmed and
 * onDialogDeclined form the exit path, which ends in finishListener; onCleared disposes the
 * controller.
 */
package yo.host.ui.weather.currentsettings;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import platform.android.weather.data.provider.WeatherProviders;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.Translator;
import yo.host.ui.landscape.common.model.DialogMessage;
import yo.lib.mp.model.location.LocationInfo;

/**
 * Backs the forecast settings screens: the forecast provider rows ("Default" and each provider),
 * globally or for one location (extra "extra_location_id"), each showing its provider's weather
 * when it arrives (itemChangeListener). A click saves the choice; leaving the global screen asks
 * whether the home location, which has its own provider, takes it too.
 */
public class ForecastSettingsViewModel extends ViewModel {
    public final ObservableValue<String> title = new ObservableValue<>("");
    public Function1<? super DialogMessage, Unit> showDialogListener;
    public Function0<Unit> finishListener;
    public Function1<? super ProviderItem, Unit> itemChangeListener;
    private final WeatherSettingsStore store = new WeatherSettingsStore();
    private ProviderListController controller;
    private boolean locationSpecific;
    private boolean changed;

    public void onViewCreated(Bundle extras) {
        String locationId = extras != null ? extras.getString("extra_location_id") : null;
        locationSpecific = locationId != null;
        String selectedId;
        if (locationSpecific) {
            store.selectLocation(locationId);
            title.setValue(Translator.translate("Weather forecast") + " - " + store.getLocation().getName());
            selectedId = store.getProviderId("forecast");
        } else {
            store.selectHomeLocation();
            title.setValue(Translator.translate("Weather forecast"));
            selectedId = WeatherProviders.getProviderId("forecast");
        }
        // A null selection is passed as the empty id, and onItemClick maps an empty id back to
        // null, so the two stay paired.
        controller = new ProviderListController(store.getLocation(), "forecast", selectedId == null ? "" : selectedId);
        controller.onItemChange.add(item -> {
            if (itemChangeListener != null) itemChangeListener.invoke(item);
            return Unit.INSTANCE;
        });
        controller.start();
    }

    public List<? extends ProviderItem> getItems() {
        return controller.getItems();
    }

    public void onItemClick(Integer position) {
        // Every clicked row is taken as a ProviderListItem; an empty id is saved as null, meaning
        // no explicit provider.
        String id = ((ProviderListItem) controller.getItems().get(position)).getId();
        String providerId = id.isEmpty() ? null : id;
        changed = true;
        if (locationSpecific) {
            store.setForecastProvider(providerId, true);
        } else {
            WeatherProviders.setProviderId("forecast", providerId);
        }
    }

    public boolean handleBackPressed() {
        // The question is asked only on the global screen, after a click, when the home location
        // has its own forecast provider. Otherwise false lets the back press go ahead.
        if (locationSpecific || !changed || store.getProviderId("forecast") == null) return false;
        DialogMessage message = new DialogMessage();
        LocationInfo location = store.getLocation();
        // The name comes from resolving the global forecast setting, not from the clicked row.
        String providerName = WeatherProviders.getProviderName(WeatherProviders.resolveProviderId("forecast"));
        message.message = Translator.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, location.getName());
        if (showDialogListener != null) showDialogListener.invoke(message);
        return true;
    }

    public void onDialogConfirmed() {
        // Confirming resets the home location's own forecast provider before finishing.
        store.resetProvider("forecast");
        finish();
    }

    public void onDialogDeclined() {
        finish();
    }

    private void finish() {
        if (finishListener != null) finishListener.invoke();
    }

    @Override
    protected void onCleared() {
        // Releases the controller started in onViewCreated.
        controller.dispose();
    }
}
