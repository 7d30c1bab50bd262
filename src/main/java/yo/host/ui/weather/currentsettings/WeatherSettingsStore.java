package yo.host.ui.weather.currentsettings;

import android.os.Bundle;

import rs.lib.mp.geo.EarthPosition;
import yo.host.Host;
import yo.host.ui.weather.map.StationsMapViewModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.StationInfo;

/**
 * Weather settings of one location (the home location unless another is selected): its own
 * providers and station, saved with the location.
 */
public class WeatherSettingsStore {
    /**
     * Home until another location is selected; location stays null until reload() runs.
     */
    private String locationId = LocationManager.HOME_ID;
    private LocationInfo location;

    public void setLocationId(String id) {
        locationId = id;
        reload();
    }

    public void selectLocation(String id) {
        setLocationId(id);
    }

    public void selectHomeLocation() {
        setLocationId(LocationManager.HOME_ID);
    }

    public void init() {
        reload();
    }

    public void reload() {
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Looked up again from the cache by the resolved id on every reload.
        location = LocationInfoCache.get(manager.resolveId(locationId));
    }

    public LocationInfo getLocation() {
        return location;
    }

    public LocationInfo getCityInfo() {
        return location;
    }

    public EarthPosition getEarthPosition() {
        return location.getEarthPosition();
    }

    /** What the station list needs: the place, the location id and the chosen station. */
    public Bundle getStationState() {
        EarthPosition p = getEarthPosition();
        // Latitude, longitude and location id, plus station_id, which is null when the location
        // has none.
        Bundle state = StationsMapViewModel.makeLocationArgs(p.getLatitude(), p.getLongitude(), location.getId());
        state.putString("station_id", location.getStationId());
        return state;
    }

    public String getProviderId(String stream) {
        // Null when no location is loaded.
        return location != null ? location.getProviderId(stream) : null;
    }

    /** Sets the location's station; a null id with noStation clears it. */
    public void setStation(String id, StationInfo info, boolean noStation) {
        location.setStationInfo(noStation ? null : info);
        location.save();
    }

    /** Saves the current provider for the location; with noStation its station is dropped. */
    public void save(String providerId, boolean noStation, boolean locationSpecific) {
        if (noStation) location.setStationInfo(null);
        if (locationSpecific) location.setProviderId("current", providerId);
        location.save();
    }

    public void resetProvider(String stream) {
        // Does nothing before a location is loaded.
        if (location == null) return;
        location.setProviderId(stream, null);
        location.save();
    }

    public void reset(String stream) {
        resetProvider(stream);
    }

    public void setForecastProvider(String id, boolean locationSpecific) {
        // Only a location-specific choice is saved here; the global one goes through
        // WeatherProviders.
        if (!locationSpecific) return;
        location.setProviderId("forecast", id);
        location.save();
    }
}
