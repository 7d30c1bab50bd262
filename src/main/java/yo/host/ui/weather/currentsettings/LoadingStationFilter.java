/*
 * Predicate used by updateStationLoadingStatus on a load error, removing the loading row and old
 * station header before a header is re-added for cached stations.
 */
package yo.host.ui.weather.currentsettings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Matches the loading indicator and the station section header.
final class LoadingStationFilter extends Lambda implements Function1 {
	public static final LoadingStationFilter INSTANCE = new LoadingStationFilter();

	LoadingStationFilter() {
		super(1);
	}

	/**
	 * The provider header uses section id "p", so it is not matched.
	 */
	public final boolean accepts(ProviderItem it) {
		return it.getType() == ItemType.TYPE_LOADING
				|| Intrinsics.areEqual(it.getSectionId(), "s");
	}

	@Override
	public Object invoke(Object p1) {
		return this.accepts((ProviderItem) p1);
	}
}
