/*
 * Builds the provider rows for one location and stream: a "Default" row whose summary names the
 * stream's default provider, then one row per provider id. start() launches one weather download
 * per row, and each finished download fills that row's preview and fires onItemChange. dispose()
 * cancels every started task and disposes the signal. Every list entry is a ProviderListItem, and
 * the casts rely on that.
 */
package yo.host.ui.weather.currentsettings;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import platform.android.weather.data.provider.WeatherProviders;
import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.locale.Translator;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.weather.CurrentWeather;
import yo.lib.mp.model.weather.WeatherDownloadTask;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetHelper;

/**
 * The provider rows of a location for a stream ("current" or "forecast"): "Default" (id "") and
 * each provider, with the chosen one selected. start() downloads each provider's weather into
 * its row.
 */
public class ProviderListController {
    /**
     * Dispatched with a row each time that row's download finishes without being cancelled.
     */
    public final EventSignal<ProviderListItem> onItemChange = new EventSignal<>();
    private final List<ProviderItem> items = new ArrayList<>();
    /**
     * Kept so dispose() can cancel them.
     */
    private final List<WeatherDownloadTask> tasks = new ArrayList<>();
    private final LocationInfo location;
    private final String stream;

    public ProviderListController(LocationInfo location, String stream, String selectedId) {
        this.location = location;
        this.stream = stream;
        ProviderListItem defaultItem = new ProviderListItem(ItemType.TYPE_PROVIDER, "", Translator.translate("Default"));
        defaultItem.setSummary(WeatherProviders.getProviderName(WeatherProviders.getDefaultProviderId(stream)));
        items.add(defaultItem);
        for (String id : WeatherProviders.getProviderIds(stream)) {
            items.add(new ProviderListItem(ItemType.TYPE_PROVIDER, id, WeatherProviders.getProviderName(id)));
        }
        for (ProviderItem item : items) {
            // An empty selectedId selects the Default row. A null one selects nothing, because
            // equals(null) is false.
            item.setSelected(((ProviderListItem) item).getId().equals(selectedId));
        }
    }

    public List<ProviderItem> getItems() {
        return items;
    }

    public void start() {
        for (ProviderItem item : items) {
            ProviderListItem row = (ProviderListItem) item;
            // The Default row fetches from the stream's current default provider, so its preview
            // shows what "Default" stands for now.
            String providerId = row.getId().isEmpty() ? WeatherProviders.getDefaultProviderId(stream) : row.getId();
            WeatherDownloadTask task = new WeatherDownloadTask(new WeatherRequest(location.getId(), stream, providerId));
            // Each listener captures its own row and task, so results land in the right row
            // whatever order the downloads finish in.
            task.onFinishSignal.addFunction(e -> {
                onWeatherLoaded(row, task);
                return Unit.INSTANCE;
            });
            tasks.add(task);
            task.start();
        }
    }

    /** Shows the weather in the row; without it, the row shows the "unsupported" icon alone. */
    private void onWeatherLoaded(ProviderListItem row, WeatherDownloadTask task) {
        // A task cancelled by dispose() leaves its row alone and sends no event.
        if (task.isCancelled()) return;
        CurrentWeather weather = new CurrentWeather();
        ProviderInfo info = new ProviderInfo();
        // Set first so that a failed download, or a reply with no "weather" object, still shows an
        // icon; the temperature then stays null.
        info.setIconId(WidgetHelper.getIconResourceOffset() + WeatherIcon.UNSUPPORTED);
        if (task.isSuccess() && JsonUtil.findObject(task.getJson(), "weather") != null) {
            weather.readJson(JsonUtil.findObject(task.getJson(), "weather"));
            AstroCalculator astro = new AstroCalculator();
            astro.setTime(System.currentTimeMillis());
            // Night means the sun is below the horizon at the location right now. For example, an
            // elevation of -3 picks the night icon.
            boolean night = astro.getSunPosition(location.getEarthPosition()).getElevation() < 0;
            info.setTemperature(WeatherUtil.formatTemperature(weather, false));
            info.setIconId(WidgetHelper.getIconResourceOffset() + new WeatherIconPicker().pickForDayTime(weather, night));
        }
        row.setProviderInfo(info);
        onItemChange.dispatch(row);
    }

    public void dispose() {
        for (WeatherDownloadTask task : tasks) task.cancel();
        onItemChange.dispose();
    }
}
