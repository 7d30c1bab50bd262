/*
 * Builds display text naming a location's weather source: either its weather station, with a
 * translated label and an optional bold id, or a weather provider name looked up by id. The
 * describe methods cover the current, default and current-plus-forecast cases. In describeCurrent,
 * describeCurrentStation and describeDefault, a station takes precedence over a provider.
 */
package yo.host.ui.weather;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import rs.lib.util.StringUtil;

import platform.android.weather.data.provider.WeatherProviders;

import rs.lib.mp.locale.Translator;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.StationInfo;

public final class CityWeatherSummary {
    private final LocationInfo cityInfo;

    public CityWeatherSummary(LocationInfo cityInfo) {
        this.cityInfo = cityInfo;
    }

    /**
     * Produces the label, a colon, then the id and the name. For example, name "Central" and id
     * "C1" give "Weather station: C1 Central" with only "C1" bold. A null id, or one equal to the
     * name, gives "Weather station: Central".
     */
    public static final CharSequence formatStation(StationInfo info) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append(info.getName());
        String title = info.getId();
        if (title != null && !StringUtil.areEqual(info.getName(), title)) {
            // Prefix the bold station id when it differs from the name
            result.insert(0, title + " ");
            // The span must be set before the label is prepended, because only then does 0 to the
            // id length cover exactly the id. The later insert at 0 shifts this exclusive span
            // along with the id.
            result.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        result.insert(0, Translator.translate("Weather station") + ": ");
        return result;
    }

    /**
     * A null id maps to the translated "Default". An id with no provider name maps to an empty
     * string rather than null.
     */
    private final String resolveStationName(String stationId) {
        String str;
        if (stationId == null) {
            str = Translator.translate("Default");
        } else {
            String result = WeatherProviders.getProviderName(stationId);
            str = result != null ? result : "";
        }
        return str;
    }

    public final CharSequence describeCurrent() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        String stationId = this.cityInfo.getProviderId("current");
        StationInfo station = this.cityInfo.getStationInfo();
        if (station != null) {
            result.append(formatStation(station));
        } else {
            result.append(resolveStationName(stationId));
        }
        return result;
    }

    public final CharSequence describeCurrentStation() {
        StationInfo station = this.cityInfo.getStationInfo();
        if (station == null) {
            String stationId = this.cityInfo.getProviderId("current");
            if (stationId == null) {
                // When no provider is chosen for current weather, the fallback provider's title is
                // shown.
                stationId = WeatherProviders.getFallbackProviderId("current");
            }
            String name = WeatherProviders.getProviderTitle("current", stationId);
            return name == null ? "" : name;
        }
        return formatStation(station);
    }

    public final CharSequence describeDefault() {
        String key = WeatherProviders.getDefaultProviderId("current");
        CharSequence result = Translator.translate("Default");
        if (key != null) {
            String id = WeatherProviders.getProviderName(key);
            result = id == null ? "" : id;
        }

        // Only this method checks cityInfo for null, so a summary built without a location can
        // still describe the default provider.
        if (this.cityInfo != null) {
            StationInfo station = this.cityInfo.getStationInfo();
            if (station != null) {
                result = formatStation(station);
            }
        }
        return result;
    }

    public final CharSequence describeWithForecast() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        String currentStationId = this.cityInfo.getProviderId("current");
        String forecastStationId = this.cityInfo.getProviderId("forecast");

        // With nothing set, a bare "Default" is shown instead of "Default / Default". If only the
        // forecast is set, describeCurrent still yields "Default", giving "Default / <forecast
        // provider name>".
        if (currentStationId != null || forecastStationId != null || this.cityInfo.getStationInfo() != null) {
            result.append(describeCurrent());
            result.append(" / ");
            result.append(resolveStationName(forecastStationId));
        } else {
            result.append(Translator.translate("Default"));
        }
        return result;
    }
}
