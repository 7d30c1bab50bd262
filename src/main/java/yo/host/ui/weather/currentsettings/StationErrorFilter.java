/*
 * Predicate used by updateStationLoadingStatus when loading starts, clearing the station section
 * so only the loading row follows the provider rows.
 */
package yo.host.ui.weather.currentsettings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Matches the station section items that are replaced by the loading indicator.
final class StationErrorFilter extends Lambda implements Function1 {
	public static final StationErrorFilter INSTANCE = new StationErrorFilter();

	StationErrorFilter() {
		super(1);
	}

	/**
	 * The section check also removes the station header and any other row tagged "s".
	 */
	public final boolean accepts(ProviderItem it) {
		return it.getType() == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION
				|| it.getType() == ItemType.TYPE_ERROR
				|| it.getType() == ItemType.TYPE_STATION
				|| Intrinsics.areEqual(it.getSectionId(), "s");
	}

	@Override
	public Object invoke(Object p1) {
		return this.accepts((ProviderItem) p1);
	}
}
