/*
 * Predicate used by updateStationLoadingStatus after a successful non-empty load, dropping stale
 * station rows and the loading row before the fresh stations are added.
 */
package yo.host.ui.weather.currentsettings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Matches station entries and the loading indicator.
final class StationListFilter extends Lambda implements Function1 {
	public static final StationListFilter INSTANCE = new StationListFilter();

	StationListFilter() {
		super(1);
	}

	/**
	 * Same test as EmptyStationListFilter; the station header appended just before this removal is
	 * kept.
	 */
	public final boolean accepts(ProviderItem it) {
		return it.getType() == ItemType.TYPE_STATION
				|| it.getType() == ItemType.TYPE_LOADING;
	}
	@Override
	public Object invoke(Object p1) {
		return this.accepts((ProviderItem) p1);
	}
}
