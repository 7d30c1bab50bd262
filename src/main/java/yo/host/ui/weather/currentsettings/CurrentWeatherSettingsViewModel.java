/*
 * Backs a settings screen where the user picks the source of current weather, either a provider or
 * a nearby weather station, for the home location or for one location named in the arguments.
 * onViewCreated must run first: it chooses the location and title, then builds the list in items
 * from a provider header plus ProviderListController rows and, when allowed, a station section
 * kept up to date by StationListController status events. Selection lives only in the items'
 * isSelected flags, and the save paths read it back from there. Back, finish and cancel write it
 * either to the location model or to the global WeatherProviders settings, possibly after a
 * forecast offer dialog. UI reactions go out through optional callbacks that the screen sets with
 * the setters.
 */
package yo.host.ui.weather.currentsettings;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import platform.android.weather.data.provider.WeatherProviders;
import rs.lib.mp.Debug;
import rs.lib.mp.Log2;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.util.GeoUtils;
import yo.host.Host;
import yo.host.billing.PurchaseState;
import yo.host.ui.landscape.common.model.DialogMessage;
import yo.host.ui.landscape.common.model.LoadingStatus;
import yo.host.ui.landscape.common.model.PropertyClick;
import yo.host.ui.weather.map.StationsMapViewModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.StationInfo;

public final class CurrentWeatherSettingsViewModel extends ViewModel {
	/**
	 * Shared formatter that builds the warning text shown before a private station is chosen.
	 */
	public static final StationInfoFormatter Companion = new StationInfoFormatter(null);
	private final ObservableValue<String> title;
	private final ObservableValue<List<ProviderItem>> items;
	/**
	 * All UI callbacks are optional; each call site checks for null, so an unset callback just
	 * skips that reaction.
	 */
	private Function1<? super ProviderItem, Unit> itemChangedCallback;
	private Function0<Unit> finishCallback;
	private Function1<? super DialogMessage, Unit> dialogCallback;
	private Function1<? super String, Unit> messageCallback;
	private Function0<Unit> linkClickCallback;
	private Function1<? super PropertyClick, Unit> startActivityCallback;
	private Function1<? super ProviderItem, Unit> stationSelectedCallback;
	private Function0<Unit> stationBlockedCallback;
	private Function1<? super DialogMessage, Unit> stationDialogCallback;
	/**
	 * Unlock state captured in onViewCreated; hasUnlockStateChanged compares the current state
	 * against it.
	 */
	private boolean initialFlag;
	/**
	 * True when the arguments name a location; it switches saving from the global WeatherProviders
	 * settings to the location model.
	 */
	private boolean locationSpecific;
	private Bundle arguments;
	private final WeatherSettingsStore locationModel;
	private ProviderListController providerController;
	private StationListController stationController;
	/**
	 * Set when a provider row is chosen and cleared when a station is selected; onBackPressed
	 * treats false as nothing to save.
	 */
	private boolean providerChanged;
	/**
	 * Set only when the forecast offer is accepted in global mode, so that saveSelection(true)
	 * also resets the location's forecast provider.
	 */
	private boolean forecastSet;
	/**
	 * Once the forecast dialog is dismissed, shouldOfferForecast returns false for the rest of
	 * this ViewModel's life.
	 */
	private boolean dismissed;

	public CurrentWeatherSettingsViewModel() {
		List emptyList;
		this.title = new ObservableValue<>("");
		emptyList = CollectionsKt.emptyList();
		this.items = new ObservableValue<>(emptyList);
		this.locationModel = new WeatherSettingsStore();
	}

	private final void onProviderSelected(ProviderItem item) {
		Log2.d("CurrentWeatherSettingsViewModel", "onProviderSelected: " + item);
		this.providerChanged = true;
		// A location uses either a provider or a station, so picking a provider clears the
		// location's station.
		if (this.locationSpecific) {
			this.locationModel.setStation(null, null, true);
		}
		this.checkSingleProviderSelected();
	}

	private final void onStationSelected(WeatherStation item) {
		Log2.d("CurrentWeatherSettingsViewModel", "onStationSelected: " + item);
		PurchaseState purchaseState = Host.geti().getPurchaseManager().getPurchaseState();
		String id;
		// Premium stations must be filtered out for locked users before this point; onItemClick
		// does so, and any that gets here throws.
		if (!(!(item.isPremium() && !purchaseState.isUnlocked()))) {
			throw new IllegalStateException("Check failed.".toString());
		}

		// An item with an empty id saves a null station id; any other item saves its station id
		// together with its StationInfo.
		if (Intrinsics.areEqual("", item.getId())) {
			id = null;
		} else {
			id = item.getStationId();
		}
		this.locationModel.setStation(id, item.getStationInfo(), false);
		this.checkSingleProviderSelected();
	}

	/**
	 * Moves the selection onto the station: it clears the first selected row, whether provider or
	 * station, and marks the row with the same id. itemChangedCallback fires for each of the two
	 * rows so the UI can refresh just those. Because at most one row is cleared, this keeps a
	 * single selection only if there was at most one before.
	 */
	private final void markStationSelected(WeatherStation item) {
		ProviderItem selectedProvider;
		ProviderItem stationToSelect;
		Iterator<ProviderItem> it;
		List<ProviderItem> items;
		ProviderItem o;
		items = this.items.getValue();
		it = items.iterator();
		selectedProvider = null;
		while(it.hasNext()) {
			o = it.next();
			if (o.isSelected()) {
				selectedProvider = o;
				break;
			}
		}
		if (selectedProvider != null) {
			selectedProvider.setSelected(false);
			if (itemChangedCallback != null) {
				itemChangedCallback.invoke(selectedProvider);
			}
		}
		it = items.iterator();
		stationToSelect = null;
		while(it.hasNext()) {
			o = it.next();
			if ((o instanceof WeatherStation) && Intrinsics.areEqual(((WeatherStation)o).getId(), item.getId())) {
				stationToSelect = o;
				break;
			}
		}
		if (stationToSelect != null) {
			stationToSelect.setSelected(true);
			if (itemChangedCallback != null) {
				itemChangedCallback.invoke(stationToSelect);
			}
		}
	}

	/**
	 * Clearing providerChanged first keeps onBackPressed from treating the station pick as a
	 * provider change. The station's position is then found and sent through selectItemAt, so that
	 * onStationSelected stores it.
	 */
	private final void selectStation(WeatherStation item) {
		providerChanged = false;
		markStationSelected(item);

		// Counts the rows before the match. For example, in [provider header, A, B, station
		// header, X], X gets position 4. If the station is not in items, position becomes -1 and
		// the lookup in selectItemAt throws.
		int position = 0;
		Iterator<ProviderItem> iterator = this.items.getValue().iterator();
		while (true) {
			if (!iterator.hasNext()) {
				position = -1;
				break;
			}
			ProviderItem itemInner = iterator.next();
			if (itemInner instanceof WeatherStation && Intrinsics.areEqual(((WeatherStation)itemInner).getId(), item.getId())) {
				break;
			}
			position++;
		}
		this.selectItemAt(position);
	}

	/**
	 * Asks whether forecasts should come from the same provider as well. Yes calls
	 * onForecastConfirmed, neutral calls onNeutralDialogAction, which saves without changing the
	 * forecast, and dismiss stops further offers.
	 */
	private final void showForecastDialog() {
		String message = Translator.format("Receive Weather Forecast from \"{0}\" as well?", WeatherProviders.getProviderName("foreca"));
		DialogMessage dialogMessage = new DialogMessage();
		dialogMessage.message = message;
		Function0<Unit> callback = new Function0<Unit>() {
			public final void invokeAction() {
				CurrentWeatherSettingsViewModel.this.onForecastConfirmed();
			}
			@Override
			public Unit invoke() {
				invokeAction();
				return Unit.INSTANCE;
			}
		};
		dialogMessage.positiveAction = callback;
		Function0<Unit> neutralCallback = new Function0<Unit>() {

			public final void invokeAction() {
				CurrentWeatherSettingsViewModel.this.onNeutralDialogAction();
			}
			@Override
			public Unit invoke() {
				invokeAction();
				return Unit.INSTANCE;
			}
		};
		dialogMessage.neutralAction = neutralCallback;
		Function0<Unit> dismissCallback = new Function0<Unit>() {
			public final void invokeAction() {
				CurrentWeatherSettingsViewModel.this.onDialogDismissed();
			}
			@Override
			public Unit invoke() {
				invokeAction();
				return Unit.INSTANCE;
			}
		};
		dialogMessage.dismissAction = dismissCallback;
		if (dialogCallback != null) {
			dialogCallback.invoke(dialogMessage);
		}
	}

	/**
	 * Used when the location already has its own current provider: the question names the provider
	 * title and the location, with an empty name if there is no location.
	 */
	private final void askToUseStation() {
		String msg;
		String location;
		String providerTitle = this.getCurrentProviderTitle();
		LocationInfo c = this.locationModel.getLocation();

		location = c != null ? c.getName() : null;
		if (location == null) {
			location = "";
		}
		Object[] arrayOfObject = new Object[]{providerTitle, location};
		msg = Translator.format("Do you want to use \"{0}\" for \"{1}\"?", arrayOfObject);

		if (messageCallback != null) {
			messageCallback.invoke(msg);
		}
	}

	/**
	 * The cast narrows the wildcard type so the controller handlers can pass their items directly.
	 */
	public final Function1<ProviderItem, Unit> getItemChangedCallback() {
		return (Function1<ProviderItem, Unit>) this.itemChangedCallback;
	}

	public final ObservableValue<String> getTitle() {
		return this.title;
	}

	public final ObservableValue<List<ProviderItem>> getItems() {
		return this.items;
	}

	// Debug-only check that at most one item is selected.
	public final void checkSingleProviderSelected() {
		if (Debug.isDebug()) {
			List<ProviderItem> selected = new ArrayList<>();
			for (ProviderItem item : this.items.getValue()) {
				if (item.isSelected()) {
					selected.add(item);
				}
			}
			if (!(selected.size() < 2)) {
				throw new IllegalStateException("Check failed.".toString());
			}
		}
	}

	/**
	 * Code 0xB is the request that onHeaderButtonClick starts. The result's "station_id" is looked
	 * up among the controller's stations, and null data or an unknown id is ignored. This needs
	 * initStationList to have run.
	 */
	public final void onActivityResult(int requestCode, Intent data) {
		if (requestCode != 0xB) {
			return;
		}
		if (data == null) {
			return;
		}
		String stationId = data.getStringExtra("station_id");
		List<WeatherStation> stations = this.stationController.getStations();
		Iterator<WeatherStation> iterator = stations.iterator();
		WeatherStation station = null;
		while (iterator.hasNext()) {
			WeatherStation calstation = iterator.next();
			if (Intrinsics.areEqual(calstation.getId(), stationId)) {
				station = calstation;
				break;
			}
		}
		if (station == null) {
			return;
		}
		this.selectStation(station);
		Function1 stationCallback = this.stationSelectedCallback;
		if (stationCallback != null) {
			stationCallback.invoke(station);
		}
	}

	/**
	 * Opens the map screen at the location's coordinates under request code 0xB, so the chosen
	 * station comes back through onActivityResult. Without a location it does nothing.
	 */
	public final void onHeaderButtonClick() {
		Log2.d("CurrentWeatherSettingsViewModel", "onHeaderButtonClick");
		EarthPosition point = this.locationModel.getEarthPosition();
		LocationInfo location = this.locationModel.getLocation();
		if (location == null) {
			return;
		}
		Bundle arguments = StationsMapViewModel.makeLocationArgs(point.getLatitude(), point.getLongitude(), location.getId());
		PropertyClick property = new PropertyClick(0xB, arguments);
		if (startActivityCallback != null) {
			startActivityCallback.invoke(property);
		}
	}

	/**
	 * Only station rows may be clicked here; any other row throws. Locked premium stations only
	 * trigger stationBlockedCallback. A private station is selected only from the confirmation
	 * dialog's positive action, and any other station is selected at once.
	 */
	public final void onItemClick(int position) {
		Log2.d("CurrentWeatherSettingsViewModel", "onItemClick: " + position);
		ProviderItem item = this.items.getValue().get(position);
		if (!(item instanceof WeatherStation)) {
			throw new IllegalStateException("Check failed.".toString());
		}
		PurchaseState purchaseState = Host.geti().getPurchaseManager().getPurchaseState();
		WeatherStation station = (WeatherStation)item;
		if (station.isPremium() && !purchaseState.isUnlocked()) {
			if (stationBlockedCallback != null) {
				stationBlockedCallback.invoke();
			}
			return;
		}
		StationInfo info = station.getStationInfo();
		if (info != null && info.isPrivate()) {
			DialogMessage dialogMessage = new DialogMessage();
			dialogMessage.message = Companion.buildStationMessage(info);
			Function0<Unit> callback = new Function0<Unit>() {

				public final void invokeAction() {
					CurrentWeatherSettingsViewModel.this.selectStation(station);
				}
				@Override
				public Unit invoke() {
					invokeAction();
					return Unit.INSTANCE;
				}
			};
			dialogMessage.positiveAction = callback;
			if (stationDialogCallback != null) {
				stationDialogCallback.invoke(dialogMessage);
			}
			return;
		}
		this.selectStation(station);
	}

	public final void onLinkClick() {
		Log2.d("CurrentWeatherSettingsViewModel", "onLinkClick");
		if (linkClickCallback != null) {
			linkClickCallback.invoke();
		}
	}

	/**
	 * Finish resets the location's own current provider (and its forecast provider when the
	 * forecast offer was accepted) before writing the selection as the global current provider.
	 */
	public final void onFinishClick() {
		this.saveSelection(true);
		if (finishCallback != null) {
			finishCallback.invoke();
		}
	}

	/**
	 * Cancel skips the per-location reset but still writes the selected provider, or null, as the
	 * global current provider.
	 */
	public final void onCancelClick() {
		this.saveSelection(false);
		if (finishCallback != null) {
			finishCallback.invoke();
		}
	}

	/**
	 * Reload results come back through the status handler from initStationList, which rebuilds the
	 * station section.
	 */
	public final void onRefreshStations() {
		stationController.load();
	}

	/**
	 * Only provider and station rows change anything; header, loading, add and error rows are
	 * ignored.
	 */
	public final void selectItemAt(int position) {
		ProviderItem item = this.items.getValue().get(position);
		if (item.getType() == ItemType.TYPE_PROVIDER) {
			onProviderSelected(item);
		} else if (item.getType() == ItemType.TYPE_STATION) {
			onStationSelected((WeatherStation) item);
		}
	}

	/**
	 * Any rows the controller drops come back through the onListChange handler set in
	 * initStationList.
	 */
	public final void onStationAction(WeatherStation item) {
		stationController.handleStationAction(item);
	}

	// Re-publishes the item list when the unlock state has changed.
	public final void refreshOnPurchaseChange() {
		if (hasUnlockStateChanged()) {
			// The new state is stored, so the list is published again only after a further change.
			initialFlag = Host.geti().getPurchaseManager().getPurchaseState().isUnlocked();
			ObservableValue<List<ProviderItem>> items = this.items;
			items.setValue(items.getValue());
		}
	}

	public final void setFinishCallback(Function0<Unit> callback) {
		finishCallback = callback;
	}

	public final void setItemChangedCallback(Function1<? super ProviderItem, Unit> callback) {
		itemChangedCallback = callback;
	}

	public final void setStartActivityCallback(Function1<? super PropertyClick, Unit> callback) {
		startActivityCallback = callback;
	}

	public final void setStationSelectedCallback(Function1<? super ProviderItem, Unit> callback) {
		stationSelectedCallback = callback;
	}

	public final void setDialogCallback(Function1<? super DialogMessage, Unit> callback) {
		dialogCallback = callback;
	}

	public final void setMessageCallback(Function1<? super String, Unit> callback) {
		messageCallback = callback;
	}

	public final void setStationDialogCallback(Function1<? super DialogMessage, Unit> callback) {
		stationDialogCallback = callback;
	}

	public final void setLinkClickCallback(Function0<Unit> callback) {
		linkClickCallback = callback;
	}

	public final void setStationBlockedCallback(Function0<Unit> callback) {
		stationBlockedCallback = callback;
	}

	/**
	 * Rebuilds the station section in a mutable copy of items and then publishes it. PROGRESS
	 * replaces the section with a loading row, ERROR adds the cached stations with the add and
	 * retry rows, and any other status lays out the loaded stations. For example, [provider
	 * header, A, B, loading] with two loaded stations becomes [provider header, A, B, station
	 * header, S1, S2, add].
	 */
	private final void updateStationLoadingStatus(LoadingStatus status) {
		ErrorItem buttonItem;
		ProviderItem addItem;
		String title;
		List<ProviderItem> listAll = CollectionsKt.toMutableList(this.items.getValue());
		GeoUtils.processMessages();
		Log2.d("CurrentWeatherSettingsViewModel", "handleStationLoadingStatus: " + status);
		if (status == LoadingStatus.PROGRESS) {
			CollectionsKt.removeAll(listAll, StationErrorFilter.INSTANCE);

			listAll.add(new ProviderItem(ItemType.TYPE_LOADING));
		} else if (status == LoadingStatus.ERROR) {
			CollectionsKt.removeAll(listAll, LoadingStationFilter.INSTANCE);
			List<WeatherStation> stations = this.stationController.getStations();
			if (stations == null) {
				throw new IllegalStateException("Required value was null.".toString());
			}
			if (!stations.isEmpty()) {
				listAll.add(createStationsHeader());
			}
			listAll.addAll(stations);
			addItem = new ProviderItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, null, Translator.get("Add your weather station"), 2, null);
			listAll.add(addItem);
			title = Translator.get("Retry");
			String description = Translator.get("Error");
			buttonItem = new ErrorItem(title, description);
			listAll.add(buttonItem);
		} else {
			List<WeatherStation> stations = this.stationController.getStations();
			if (stations == null) {
				throw new IllegalStateException("Required value was null.".toString());
			}
			if (stations.isEmpty()) {
				CollectionsKt.removeAll(listAll, EmptyStationListFilter.INSTANCE);
				addItem = new ProviderItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, null, Translator.get("Add your weather station"), 2, null);
				listAll.add(addItem);
			} else {
				// The header is appended before the removal below; StationListFilter keeps
				// headers, so it stays ahead of the stations added next.
				listAll.add(createStationsHeader());
				List<WeatherStation> stationsPolymorphic = this.stationController.getStations();
				if (stationsPolymorphic == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}

				CollectionsKt.removeAll(listAll, StationListFilter.INSTANCE);
				listAll.addAll(stationsPolymorphic);
				addItem = new ProviderItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, null, Translator.get("Add your weather station"), 2, null);
				listAll.add(addItem);
			}
		}
		// A new list instance is published so that observers of items see the rebuilt section.
		this.items.setValue(listAll);
	}

	/**
	 * The preselected provider is the global current provider or, in location mode, the location's
	 * own. Item changes from the controller are forwarded to itemChangedCallback, and a null item
	 * throws.
	 */
	private final void initProviderList() {
		LocationInfo location = locationModel.getLocation();
		if (location ==null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		String providerId = WeatherProviders.getProviderId("current");
		if (this.locationSpecific) {
			providerId = location.getProviderId("current");
		}
		String selectedProviderId = providerId;
		// A missing provider id becomes an empty string, so null is left for the station case
		// below.
		if (selectedProviderId ==null) {
			selectedProviderId = "";
		}
		// A location with its own station has no provider preselected
		String stationId = location.getStationId();
		if (stationId !=null) {
			selectedProviderId = null;
		}

		ProviderListController controller = new ProviderListController(location, "current", selectedProviderId);
		this.providerController = controller;
		Function1<ProviderListItem, Unit> responseHandler = new Function1<ProviderListItem, Unit>() {
			public final void invokeMethod(ProviderListItem response) {
				if (response ==null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				Function1<ProviderItem, Unit> callback = CurrentWeatherSettingsViewModel.this.getItemChangedCallback();
				if (callback != null) {
					callback.invoke(response);
				}
			}
			@Override
			public Unit invoke(ProviderListItem p1) {
				this.invokeMethod(p1);
				return Unit.INSTANCE;
			}
		};
		controller.onItemChange.add(responseHandler);


		List list = new ArrayList<ProviderItem>();

		// Section id "p" marks the provider header; the station header uses "s", which the station
		// filters match.
		HeaderItem header = new HeaderItem(Translator.get("Weather service"), "p");
		list.add(header);
		list.addAll(this.providerController.getItems());
		this.items.setValue(list);

		// The controller starts only after its rows are in the published list, so its item-change
		// events concern rows already in items.
		this.providerController.start();
	}

	/**
	 * The controller is built from the station state the location model keeps. Status changes
	 * rebuild the section, item changes are forwarded, and list changes drop stations the
	 * controller no longer has. load() then starts the first status cycle.
	 */
	private final void initStationList() {
		Bundle stationViewModelState = this.locationModel.getStationState();
		StationListController controller = new StationListController(stationViewModelState);
		this.stationController = controller;
		Function1<LoadingStatus, Unit> statusHandler = new Function1<LoadingStatus, Unit>() {
			public final void invokeMethod(LoadingStatus status) {
				CurrentWeatherSettingsViewModel.this.updateStationLoadingStatus(status);
			}
			@Override
			public Unit invoke(LoadingStatus p1) {
				this.invokeMethod(p1);
				return Unit.INSTANCE;
			}
		};
		controller.setOnStatusChange(statusHandler);
		Function1<ProviderListItem, Unit> clickHandler = new Function1<ProviderListItem, Unit>() {
			public final void invokeMethod(ProviderListItem responseInner) {
				Function1<ProviderItem, Unit> callback = CurrentWeatherSettingsViewModel.this.getItemChangedCallback();
				if (callback != null) {
					callback.invoke(responseInner);
				}
			}
			@Override
			public Unit invoke(ProviderListItem p1) {
				this.invokeMethod(p1);
				return Unit.INSTANCE;
			}
		};
		controller.setOnItemChange(clickHandler);
		Function0<Unit> listChangeHandler = new Function0<Unit>() {
			public final void invokeAction() {
				// A new list without the stations the controller dropped (the same list would not be
				// published again).
				List<ProviderItem> list = new ArrayList<>(getItems().getValue());
				// contains compares with equals, and rows that are not stations are always kept.
				list.removeIf(it -> it instanceof WeatherStation && !stationController.getStations().contains(it));
				CurrentWeatherSettingsViewModel.this.getItems().setValue(list);
			}
			@Override
			public Unit invoke() {
				invokeAction();
				return Unit.INSTANCE;
			}
		};
		controller.setOnListChange(listChangeHandler);

		this.stationController.load();
	}

	/**
	 * With no arguments or no flag this defaults to true; the same test decides both whether
	 * stationController is created and whether it is disposed.
	 */
	private final boolean isStationSettingsAllowed() {
		Bundle bundle = this.arguments;
		if (bundle != null) {
			return bundle.getBoolean("allow_station_settings", true);
		}
		return true;
	}

	/**
	 * With no provider row selected it falls back to the default current provider; an unknown name
	 * becomes an empty string.
	 */
	private final String getCurrentProviderTitle() {
		String id = getSelectedProviderId();
		if (id == null) {
			id = WeatherProviders.getDefaultProviderId("current");
		}
		String l = WeatherProviders.getProviderName(id);
		if (l == null) {
			l = "";
		}
		return l;
	}

	/**
	 * Returns the id of the first selected provider row. No selection or an empty id both give
	 * null, which the save paths write as the provider. Provider rows are assumed to be
	 * ProviderListItem instances.
	 */
	private final String getSelectedProviderId() {
		Iterator<ProviderItem> iterator = this.items.getValue().iterator();
		ProviderItem p = null;
		ProviderItem element = null;

		while(iterator.hasNext()) {
			element = iterator.next();
			if (element.isSelected()) {
				if (element.getType() == ItemType.TYPE_PROVIDER) {
					p = element;
					break;
				}
			}
		}
		ProviderItem selected = p;
		if (selected ==null) {
			return null;
		}
		if (Intrinsics.areEqual(((ProviderListItem)selected).getId(), "")) {
			return null;
		}
		return ((ProviderListItem)selected).getId();
	}

	/**
	 * Offers the forecast only if the dialog was not dismissed and the selected current provider
	 * is one of the two checked ids. The forecast provider (the location's in location mode, the
	 * global one otherwise) must also not already be the checked forecast id. For example, in
	 * global mode with the nowcasting id selected and another forecast source set, it returns
	 * true.
	 */
	private final boolean shouldOfferForecast() {
		if (dismissed) {
			return false;
		}
		String selectedProviderId = getSelectedProviderId();
		if (locationSpecific) {
			if (!Intrinsics.areEqual("foreca", selectedProviderId)) {
				if (Intrinsics.areEqual("foreca-nowcasting", selectedProviderId)) {
				} else {
					return false;
				}
			}
			String selectedLocationForecastSource = locationModel.getProviderId("forecast");
			// XOR with true negates the comparison.
			return Intrinsics.areEqual("foreca", selectedLocationForecastSource) ^ true;
		}
		if (!Intrinsics.areEqual("foreca", selectedProviderId) && !Intrinsics.areEqual("foreca-nowcasting", selectedProviderId)) {
			return false;
		}
		String globalForecastSource = WeatherProviders.getProviderId("forecast");
		return Intrinsics.areEqual("foreca", globalForecastSource) ^ true;
	}

	private final boolean hasSelectedStation() {
		ProviderItem item = null;
		Iterator<ProviderItem> iterator = this.items.getValue().iterator();
		ProviderItem p = null;
		while(iterator.hasNext()) {
			p = iterator.next();
			if (p.getType() == ItemType.TYPE_STATION && p.isSelected()) {
				item = p;
				break;
			}
		}

		if (item !=null) {
			return true;
		}
		return false;
	}

	/**
	 * Needs a location. Section id "s" lets LoadingStationFilter and StationErrorFilter remove
	 * this header when the section is rebuilt.
	 */
	private final ProviderItem createStationsHeader() {
		LocationInfo location = this.locationModel.getLocation();
		if (location ==null) {
			throw new IllegalStateException("Required value was null.".toString());
		}

		String text = location.getName() + " - " + Translator.get("Weather stations");
		HeaderItem header = new HeaderItem(text, "s");
		header.setButtonVisible(true);
		header.setButtonText(Translator.get("Map"));
		return header;
	}

	private final void saveSelectedLocation() {
		String provider = getSelectedProviderId();
		// The second flag is true exactly when no station row is selected.
		locationModel.save(provider, hasSelectedStation() ^ true, true);
	}

	private final boolean hasUnlockStateChanged() {
		return initialFlag != Host.geti().getPurchaseManager().getPurchaseState().isUnlocked();
	}

	/**
	 * If the location has its own current provider, the user is asked instead and false means not
	 * finished. Otherwise the selection is written globally and true tells the caller it may
	 * finish.
	 */
	private final boolean ensureProviderSaved() {
		String item = locationModel.getProviderId("current");
		if (item != null) {
			askToUseStation();
			return false;
		}
		saveSelection(false);
		return true;
	}

	/**
	 * The resets run before the global write; providerId may be null when nothing is selected.
	 */
	private final void saveSelection(boolean resetLocationProviders) {
		String providerId = getSelectedProviderId();
		if (resetLocationProviders) {
			locationModel.resetProvider("current");
			if (forecastSet) {
				locationModel.resetProvider("forecast");
			}
		}
		WeatherProviders.setProviderId("current", providerId);
	}

	private final void onForecastConfirmed() {
		// In location mode the forecast provider goes to the location, which is saved and closed
		// straight away.
		if (locationSpecific) {
			locationModel.setForecastProvider("foreca", true);
			saveSelectedLocation();
			if (finishCallback != null) {
				finishCallback.invoke();
			}
			return;
		}
		// In global mode the forecast provider is set globally, then the same save-or-ask step as
		// the neutral action runs.
		forecastSet = true;
		WeatherProviders.setProviderId("forecast", "foreca");
		if (ensureProviderSaved()) {
			if (finishCallback != null) {
				finishCallback.invoke();
			}
		}
	}

	private final void onDialogDismissed() {
		dismissed = true;
	}

	/**
	 * Declining the forecast still saves the current choice and closes only if no question had to
	 * be asked.
	 */
	private final void onNeutralDialogAction() {
		if (ensureProviderSaved()) {
			if (finishCallback != null) {
				finishCallback.invoke();
			}
		}
	}

	/**
	 * Entry point that must precede every other call, since it creates the controllers. Without
	 * "extra_location_id" the home location is used with a plain title. With it, location mode
	 * starts and a missing location throws.
	 */
	public final void onViewCreated(Bundle arguments) {
		this.arguments = arguments;
		this.initialFlag = Host.geti().getPurchaseManager().getPurchaseState().isUnlocked();
		String locationId = null;
		if (arguments != null) {
			locationId = arguments.getString("extra_location_id", locationId);
		}
		if (locationId == null) {
			locationModel.selectHomeLocation();
			title.setValue(Translator.get("Current weather"));
		} else {
			locationSpecific = true;
			locationModel.selectLocation(locationId);
			LocationInfo location = locationModel.getLocation();
			if (location ==null) {
				throw new IllegalStateException("Required value was null.".toString());
			}
			ObservableValue<String> titleLiveData = title;
			String text = Translator.get("Current weather") + " - " + location.getName();
			titleLiveData.setValue(text);
		}
		initProviderList();
		if (isStationSettingsAllowed()) {
			initStationList();
		}
	}

	/**
	 * True means back was handled here, by a dialog, a save and finish, or a question; false lets
	 * the default back run. In location mode a selected station or a changed provider is saved,
	 * and the forecast offer only applies when no station is selected.
	 */
	public final boolean onBackPressed() {
		Log2.d("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=" + providerChanged + ", stationSelected=" + hasSelectedStation());

		boolean stationSelected = hasSelectedStation();
		if (locationSpecific) {
			if (!stationSelected) {
				if (!providerChanged) return false;
			}
			if (!stationSelected && shouldOfferForecast()) {
				showForecastDialog();
				return true;
			}
			saveSelectedLocation();
			if (finishCallback != null) {
				finishCallback.invoke();
			}
			return true;
		}
		// In global mode there is nothing to save if the provider did not change or a station is
		// selected.
		if (!providerChanged || stationSelected) return false;
		if (shouldOfferForecast()) {
			showForecastDialog();
			return true;
		}
		// If ensureProviderSaved saved, false lets the default back close the screen; if it asked
		// a question, true keeps the screen open.
		return ensureProviderSaved() ^ true;
	}

	@Override
	protected void onCleared() {
		items.dispose();
		title.dispose();
		itemChangedCallback = null;
		finishCallback = null;
		dialogCallback = null;
		messageCallback = null;
		linkClickCallback = null;
		startActivityCallback = null;
		stationSelectedCallback = null;
		stationBlockedCallback = null;
		stationDialogCallback = null;
		providerController.dispose();
		if (isStationSettingsAllowed()) {
			stationController.dispose();
		}
	}

	public static final class StationInfoFormatter {
		private StationInfoFormatter() {
		}

		public final String buildStationMessage(StationInfo stationInfo) {
			// The shown name is "id name", but only the name when the id equals it. For example,
			// id "ABC1" with name "ABC1" gives "ABC1" instead of "ABC1 ABC1".
			String name = stationInfo.getId() + " " + stationInfo.getName();
			if (Intrinsics.areEqual(stationInfo.getId(), stationInfo.getName())) {
				name = stationInfo.getName();
				if (name == null) {
					name = "";
				}
			}
			String noReliable = Translator.format("Private Weather Stations may not be reliable.");
			// trimIndent drops the blank first and last lines and the common indent, which leaves
			// the warning followed by two newlines and so one blank line before the question.
			noReliable = StringsKt.trimIndent("\n     " + noReliable + "\n\n\n     ");
			String receiveText = Translator.format("Do you really want to receive the weather from \"{0}\"?", new Object[]{name});
			String text = noReliable + receiveText;
			return text;
		}

		/**
		 * Constructor used to create Companion; the marker argument is ignored.
		 */
		public StationInfoFormatter(DefaultConstructorMarker marker) {
			this();
		}
	}
}
