package yo.host.ui.weather.currentsettings;

import java.util.ArrayList;
import java.util.List;

import platform.android.weather.data.provider.WeatherProviders;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.locale.Translator;
import yo.lib.mp.model.location.Location2;

/**
 * The current-weather provider rows of a location: "Default" (id "") and each provider, with the
 * chosen one selected.
 */
public class ProviderListController {
    public final EventSignal<ProviderListItem> onItemChange = new EventSignal<>();
    private final List<ProviderItem> items = new ArrayList<>();

    public ProviderListController(Location2 location, String selectedId) {
        ProviderListItem defaultItem = new ProviderListItem(ItemType.TYPE_PROVIDER, "", Translator.translate("Default"));
        defaultItem.setSummary(WeatherProviders.getProviderName(WeatherProviders.getDefaultProviderId("current")));
        items.add(defaultItem);
        for (String id : WeatherProviders.getProviderIds("current")) {
            items.add(new ProviderListItem(ItemType.TYPE_PROVIDER, id, WeatherProviders.getProviderName(id)));
        }
        for (ProviderItem item : items) {
            item.setSelected(((ProviderListItem) item).getId().equals(selectedId));
        }
    }

    public List<ProviderItem> getItems() {
        return items;
    }

    public void start() {
    }

    public void dispose() {
        onItemChange.dispose();
    }
}
