/*
 * Shows a two-row list for one location, current weather and weather forecast, each with a summary
 * of its chosen source. Tapping a row opens its settings screen for a result. When that screen
 * returns RESULT_OK, the shared WeatherSettingsStore is reloaded and only that row's summary is
 * rebuilt. The rows sit in items at fixed positions, index 0 for current and 1 for forecast, and
 * the update methods rely on that order. setUpViews, run from doCreateView, must finish before any
 * click or result arrives, since it fills every field those paths use.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import lib.android.ui.CheckableItem;
import rs.lib.util.StringUtil;

import platform.android.app.BaseFragment;
import platform.android.weather.data.provider.WeatherProviders;

import rs.lib.mp.locale.Translator;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.properties.PropertyListAdapter;
import yo.host.ui.weather.currentsettings.WeatherSettingsStore;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.StationInfo;

public class WeatherPropertiesFragment extends BaseFragment {

    private LocationInfo locationInfo;
    private String resolvedLocationId;
    private LocationManager locations;
    private String locationId;
    private List<CheckableItem> items;
    private ListView listView;
    private PropertyListAdapter adapter;

    private WeatherSettingsStore weatherSource;

    public WeatherPropertiesFragment() {
        logTag = "WeatherPropertiesFragment";
    }

    /**
     * Only the location id is stored. Because arg_show_location_name is absent, Bundle.getBoolean
     * yields false and the location name stays hidden unless a caller adds that flag.
     */
    public static WeatherPropertiesFragment newInstance(String key) {
        WeatherPropertiesFragment f = new WeatherPropertiesFragment();
        Bundle args = new Bundle();
        args.putString("extra_location_id", key);
        f.setArguments(args);
        return f;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row view must carry its CheckableItem as its tag, and ids other than "current"
            // and "forecast" are ignored. Request codes 1 and 2 used here must match those in
            // handleActivityResult.
            CheckableItem item = (CheckableItem) view.getTag();
            String itemId = item.id;
            boolean isCurrent = StringUtil.areEqual(itemId, "current");
            boolean isForecast = StringUtil.areEqual(itemId, "forecast");
            if (isCurrent) {
                Intent intent = new Intent(getActivity(), CurrentWeatherSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, 1);
            } else if (isForecast) {
                Intent intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, 2);
            }
        }
    };

    // Request code 1 is the current weather settings screen, 2 the forecast settings screen
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                refreshCurrentWeather(resultCode, data);
                break;
            case 2:
                refreshForecast(resultCode, data);
                break;
        }
    }

    private void setUpViews(ViewGroup rootView) {
        FragmentActivity context = getActivity();
        Bundle args = getArguments();

        // The raw locationId is kept for provider lookups and the store, while resolvedLocationId
        // is used only to fetch the LocationInfo whose name is shown.
        locations = Host.getInstance().getModel().getLocationManager();
        locationId = args.getString("extra_location_id");
        weatherSource = new WeatherSettingsStore();
        weatherSource.setLocationId(locationId);

        resolvedLocationId = locations.resolveId(locationId);

        // locationInfo must be non-null here, because its name is read two lines below without a
        // check.
        locationInfo = LocationInfoCache.get(resolvedLocationId);

        boolean showLocationName = args.getBoolean("arg_show_location_name");

        TextView locationName = (TextView) rootView.findViewById(R.id.location_name);
        locationName.setText(locationInfo.getName());

        locationName.setVisibility(showLocationName ? View.VISIBLE : View.GONE);

        listView = (ListView) rootView.findViewById(R.id.weatherList);

        items = new ArrayList<CheckableItem>();
        items.add(new CheckableItem("current", Translator.translate("Current weather")));
        // Each update runs right after its row is added, because it reads items by index. The
        // adapter is still null at this point, so nothing is notified until the list is bound
        // below.
        updateCurrentWeather();
        items.add(new CheckableItem("forecast", Translator.translate("Weather forecast")));
        updateForecast();

        adapter = new PropertyListAdapter(context, R.layout.property_view_item, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private void refreshCurrentWeather(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                break;
            default:
                return;
        }
        // The store is reloaded before the summary is rebuilt, so the row reads the settings as
        // they stand after the screen closed. Any other result code, such as a cancel, leaves the
        // row unchanged.
        weatherSource.reload();
        updateCurrentWeather();
    }

    private void refreshForecast(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                break;
            default:
                return;
        }
        weatherSource.reload();
        updateForecast();
    }

    private void updateCurrentWeather() {
        CheckableItem item = items.get(0);
        // A station stored for this location wins. Otherwise the current provider id is resolved
        // through the location manager from the raw id and shown by its provider name.
        StationInfo info = weatherSource.getLocation().getStationInfo();
        if (info != null) {
            item.summary = CityWeatherSummary.formatStation(info);
        } else {
            String value = locations.resolveProviderId(locationId, "current");
            item.summary = WeatherProviders.getProviderName(value);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateForecast() {
        CheckableItem item = items.get(1);
        // The forecast row has no station case and always shows a provider name.
        String value = locations.resolveProviderId(locationId, "forecast");
        item.summary = WeatherProviders.getProviderName(value);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.weather_properties_layout, container, false);
        setUpViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }
}
