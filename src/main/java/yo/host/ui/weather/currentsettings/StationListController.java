/*
 * Fetches the stations around the latitude and longitude in the state Bundle and turns them into
 * WeatherStation rows without duplicate ids. The row whose id matches the bundle's "station_id" is
 * marked as selected. Status goes out through onStatusChange: PROGRESS when load() starts, then
 * SUCCESS or ERROR. setOnStatusChange must be called before load(), because it is invoked without
 * a null check. onListChange is optional.
 */
package yo.host.ui.weather.currentsettings;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtil;
import yo.host.ui.landscape.common.model.LoadingStatus;
import yo.host.ui.weather.map.StationsMapViewModel;

/**
 * Loads the weather stations near a location from the app's server, with the location's station
 * selected.
 */
public class StationListController {
    private final Bundle state;
    private Function1<? super LoadingStatus, Unit> onStatusChange;
    private Function1<? super ProviderListItem, Unit> onItemChange;
    private Function0<Unit> onListChange;
    private List<WeatherStation> stations = new ArrayList<>();
    private JsonDownloadTask task;

    public StationListController(Bundle state) {
        this.state = state;
    }

    public void setOnStatusChange(Function1<? super LoadingStatus, Unit> f) {
        onStatusChange = f;
    }

    public void setOnItemChange(Function1<? super ProviderListItem, Unit> f) {
        onItemChange = f;
    }

    public void setOnListChange(Function0<Unit> f) {
        onListChange = f;
    }

    public List<WeatherStation> getStations() {
        return stations;
    }

    public void load() {
        // A new load replaces the old one. The earlier task is cancelled here, and onLoaded also
        // ignores any task that is no longer the current one.
        if (task != null) task.cancel();
        String url = StationsMapViewModel.buildStationsUrl(state.getDouble("extra_lat"), state.getDouble("extra_long"));
        JsonDownloadTask t = new JsonDownloadTask(url);
        task = t;
        t.onFinishSignal.addFunction(e -> {
            onLoaded(t);
            return Unit.INSTANCE;
        });
        onStatusChange.invoke(LoadingStatus.PROGRESS);
        t.start();
    }

    private void onLoaded(JsonDownloadTask t) {
        // Stale or cancelled results are dropped, so only the latest load() updates the list.
        if (t != task || t.isCancelled()) return;
        task = null;
        // A failed download, or a reply without "station", ends in ERROR and keeps the previous
        // stations list.
        JsonElement station = t.isSuccess() ? JsonUtil.findElement(t.getJson(), "station") : null;
        if (station == null) {
            onStatusChange.invoke(LoadingStatus.ERROR);
            return;
        }
        List<WeatherStation> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // A single station may come as a bare object instead of an array. It is wrapped in a
        // one-item list so both forms go through the same loop.
        for (JsonElement e : station instanceof JsonArray ? (JsonArray) station : List.of(station)) {
            WeatherStation item = StationsMapViewModel.parseStation((JsonObject) e);
            // As on the map: the first of stations with one id is kept.
            if (!ids.add(item.getId())) continue;
            item.setSelected(item.getId().equals(state.getString("station_id")));
            result.add(item);
        }
        stations = result;
        onStatusChange.invoke(LoadingStatus.SUCCESS);
    }

    /** Removes a station from the list. */
    public void handleStationAction(WeatherStation station) {
        // No class in the row hierarchy overrides equals, so removal goes by identity. Pass an
        // instance taken from getStations().
        stations.remove(station);
        if (onListChange != null) onListChange.invoke();
    }

    public void dispose() {
        if (task != null) task.cancel();
        task = null;
    }
}
