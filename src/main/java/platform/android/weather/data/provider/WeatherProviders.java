package platform.android.weather.data.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.lib.mp.model.location.LocationInfoCache;

/**
 * The weather-provider registry: the providers of each stream ("current", "forecast"), their
 * names, and the provider the user chose for each stream (null means the default), kept across
 * starts.
 */
public final class WeatherProviders {
    private static final Map<String, String> names = new HashMap<>();
    /**
     * Stream to chosen id; empty until load, and a null value means the default.
     */
    private static final Map<String, String> chosen = new HashMap<>();

    static {
        names.put("foreca", "Foreca");
        names.put("foreca-nowcasting", "Foreca Nowcasting");
        names.put("yrno", "Yr.no");
        names.put("metar", "METAR");
    }

    private WeatherProviders() {
    }

    /** Providers offered for a stream, the default first. */
    public static List<String> getProviderIds(String stream) {
        // Any stream other than "current" gets the forecast list; "metar" has a name but is
        // offered for neither.
        return "current".equals(stream) ? Arrays.asList("foreca-nowcasting", "foreca", "yrno") : Arrays.asList("foreca", "yrno");
    }

    public static String getProviderName(String id) {
        return names.get(id);
    }

    public static String getProviderTitle(String stream, String id) {
        return getProviderName(id);
    }

    public static String getDefaultProviderId(String stream) {
        // Must stay equal to the first entry of getProviderIds.
        return "current".equals(stream) ? "foreca-nowcasting" : "foreca";
    }

    public static String getFallbackProviderId(String stream) {
        return getDefaultProviderId(stream);
    }

    public static String getProviderId(String stream) {
        return chosen.get(stream);
    }

    public static void setProviderId(String stream, String id) {
        chosen.put(stream, id);
        // apply writes in the background; a null id removes the stored choice.
        LocationInfoCache.prefs().edit().putString("provider/" + stream, id).apply();
    }

    /** Reads the choices back from the settings. */
    public static void load() {
        // Only the two known streams are read back; choices kept for any other stream are lost.
        chosen.clear();
        for (String stream : Arrays.asList("current", "forecast")) {
            chosen.put(stream, LocationInfoCache.prefs().getString("provider/" + stream, null));
        }
    }

    /** The chosen provider, or the default one. */
    public static String resolveProviderId(String stream) {
        String id = getProviderId(stream);
        return id != null ? id : getDefaultProviderId(stream);
    }
}
