/*
 * Shows weather stations as markers on a map, with a bottom sheet that describes a picked station.
 * doCreateView inflates the layout, sets up the sheet, gets a StationsMapViewModel scoped to the
 * activity, registers listeners on it and creates the map. When the map reports ready, setupMap
 * centres it and asks the view model for stations, which come back through live data and become
 * markers in showStations. Two maps link marker ids and station ids both ways, so marker clicks
 * reach the view model and selection changes can hide or show the right marker. The view model
 * drives selection, weather mode, the unlock dialog and the final result bundle back through the
 * listeners.
 */
package yo.host.ui.weather.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import platform.android.app.BaseFragment;

import rs.lib.AppLog;
import kit.base.ui.graphics.DeviceBitmaps;
import lib.android.ui.view.util.ViewUtil;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.map.LatLng;
import rs.lib.mp.map.MapAdapter;
import rs.lib.mp.map.MapMarker;
import rs.lib.mp.map.MarkerOptions;
import yo.app.R;
import yo.host.Host;
import yo.host.model.AppSettings;
import yo.host.billing.PurchaseState;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.weather.currentsettings.WeatherStation;
import yo.host.ui.weather.ConfirmDialogs;

/**
 * The fields rootView, bottomSheetBehavior, viewModel and map are set in doCreateView, and the
 * helper methods read them without null checks except for map, so they assume doCreateView has
 * run.
 */
public final class StationsMapFragment extends BaseFragment {
    private StationsMapViewModel viewModel;
    private MapAdapter map;
    /**
     * Set to true only by the map-ready listener, so onStart stops calling loadMapAsync once the
     * map has reported ready.
     */
    private boolean mapLoaded;
    private View rootView;
    private BottomSheetBehavior<ViewGroup> bottomSheetBehavior;
    /**
     * Highlight marker for the current station; a deselect only hides it, and each new selection
     * adds another marker and overwrites this reference.
     */
    private MapMarker selectedMarker;
    /**
     * Marker id to station id, filled in showStations and read by the marker click listener; the
     * start-position marker and highlight markers never enter it, so clicks on them return false.
     */
    private final Map<String, String> stationIdsByMarkerId = new LinkedHashMap<>();
    /**
     * Station id to its regular marker, used to hide or show it on selection; a repeated station
     * id overwrites the entry, so the later marker wins.
     */
    private final Map<String, MapMarker> markersByStationId = new LinkedHashMap<>();

    private final void ensureMapLoaded() {
        // The map is loaded once; later starts keep its stations and markers.
        if (!this.mapLoaded) {
            MapAdapter mapAdapter = this.map;
            if (mapAdapter != null) {
                mapAdapter.loadMapAsync();
            }
        }
    }

    // Shows the error dialog and reports false when the map service is missing
    private final boolean ensureMapServiceAvailable() {
        // With no map yet, this reports false without showing a dialog.
        MapAdapter mapAdapter = this.map;
        if (mapAdapter == null) {
            return false;
        }
        if (!mapAdapter.isMapServiceAvailable()) {
            mapAdapter.showErrorDialog();
            return false;
        }
        return true;
    }

    /**
     * Called by the station-open listener with the view model's bundle, and it finishes with
     * RESULT_OK.
     */
    private final void finishWithResult(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The bundle's entries are copied into the result intent as extras.
        finishWithResult(Activity.RESULT_OK, intent);
    }

    /**
     * Looks the view up in rootView on every call, so it needs doCreateView to have inflated the
     * layout.
     */
    private final ProgressBar getProgressBar() {
        View progress = this.rootView.findViewById(R.id.progress);
        return (ProgressBar) progress;
    }

    private final ViewGroup getStationDescriptionView() {
        View container = this.rootView.findViewById(R.id.station_description_container);
        return (ViewGroup) container;
    }

    /**
     * Returns null when the container is empty, for example before the first description is shown
     * or after removeWeatherFragment.
     */
    private final WeatherMapFragment getWeatherFragment() {
        return (WeatherMapFragment) getChildFragmentManager().findFragmentById(R.id.weather_fragment);
    }

    /**
     * Only the centre changes, because the current zoom is read back and passed on.
     */
    private final void moveCameraTo(LatLng position) {
        MapAdapter mapAdapter = this.map;
        if (mapAdapter != null) {
            mapAdapter.moveCamera(position, mapAdapter.getCameraPosition().getZoom(), false);
        }
    }

    /**
     * On selection this adds a highlight marker at the station and moves the camera there, then
     * hides the station's regular marker; on deselection it hides the highlight and shows the
     * regular marker again. If the map, context or bitmap is missing, the early return also skips
     * hiding the regular marker.
     */
    private final void onStationSelectionChange(WeatherStation weatherStation, boolean selected) {
        AppLog.log("StationsMapFragment", "onStationSelectionChange: " + weatherStation.getId() + ", selected=" + selected);
        if (!selected) {
            MapMarker marker = this.selectedMarker;
            if (marker != null) {
                marker.setVisible(false);
            }
        } else {
            MapAdapter mapAdapter = this.map;
            if (mapAdapter == null) {
                return;
            }
            LatLng position = new LatLng(weatherStation.getLatitude(), weatherStation.getLongitude());
            Context context = getContext();
            if (context == null) {
                return;
            }
            Bitmap bitmap = DeviceBitmaps.loadBitmap(context, R.drawable.ic_station_marker_selected);
            if (bitmap == null) {
                return;
            }
            this.selectedMarker = mapAdapter.addMarkerFromBitmap(new MarkerOptions(bitmap, position, 1.0f));
            moveCameraTo(position);
        }
        // Example: selecting station "a" hides markersByStationId["a"] and shows the highlight;
        // deselecting "a" hides the highlight and makes "a" visible again.
        MapMarker stationMarker = this.markersByStationId.get(weatherStation.getId());
        if (stationMarker != null) {
            stationMarker.setVisible(!selected);
        }
    }

    /**
     * The progress bar follows the loading flag on each update. An error shows a toast, and a
     * success with non-null data adds markers; a success with null data only updates the progress
     * bar.
     */
    private final void onStationsUpdate(Resource<List<WeatherStation>> resource) {
        AppLog.log("StationsMapFragment", "handleStationsUpdate: " + resource);
        ViewUtil.setVisible(getProgressBar(), resource.isLoading());
        if (resource.isError()) {
            Toast.makeText(getActivity(), Translator.get("Error"), Toast.LENGTH_LONG).show();
        } else if (resource.isSuccess()) {
            List<WeatherStation> stations = resource.getData();
            if (stations != null) {
                showStations(stations);
            }
        }
    }

    /**
     * Weather mode with a selected station shows its description, and weather mode with no
     * selection does nothing. Leaving weather mode collapses the sheet and drops the weather
     * fragment.
     */
    private final void onWeatherModeChanged(boolean weatherMode) {
        if (weatherMode) {
            WeatherStation station = this.viewModel.getSelectedStation();
            if (station != null) {
                showStationDescription(station);
                return;
            }
            return;
        }
        collapseBottomSheet();
        removeWeatherFragment();
    }

    private final void removeWeatherFragment() {
        WeatherMapFragment weatherFragment = getWeatherFragment();
        if (weatherFragment != null) {
            // The same fragment manager is used by showStationDescription to put a
            // WeatherMapFragment into R.id.weather_fragment.
            getChildFragmentManager().beginTransaction().remove(weatherFragment).commit();
        }
    }

    /**
     * The behaviour must be stored here before collapseBottomSheet or showStationDescription use
     * it, so the sheet starts collapsed. Both callback methods are left empty.
     */
    private final void setupBottomSheet() {
        BottomSheetBehavior<ViewGroup> behavior = BottomSheetBehavior.from(getStationDescriptionView());
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }
        });
        this.bottomSheetBehavior = behavior;
        collapseBottomSheet();
        // Empty listener, clicks on the sheet are consumed
        getStationDescriptionView().setOnClickListener(view -> {
        });
    }

    private final void setupMap() {
        // The start position comes from the "extra_lat" and "extra_long" intent extras, with fixed
        // coordinates used when either one is absent.
        LatLng position = new LatLng(getIntent().getDoubleExtra("extra_lat", 40.705311d), getIntent().getDoubleExtra("extra_long", -74.2581954d));
        MapAdapter mapAdapter = this.map;
        if (mapAdapter != null) {
            // The night style is loaded only when the isNightMode resource is true.
            if (getResources().getBoolean(R.bool.isNightMode)) {
                mapAdapter.loadStyle(R.raw.mapstyle_night);
            }
            // Tapping the map outside a marker clears the selection in the view model.
            mapAdapter.setOnMapClickListener((LatLng clickPosition) -> {
                this.viewModel.clearSelectionState();
                return Unit.INSTANCE;
            });
            // Centres on the start position at a fixed zoom of 10.57, and the later station
            // selections keep whatever zoom the user has.
            mapAdapter.moveCamera(position, 10.57f, false);
            // The start-position marker is not put in either lookup map, so clicking it falls
            // through to the default handling.
            mapAdapter.addMarkerFromResource(new MarkerOptions(R.drawable.ic_map_marker_blue, new LatLng(position.getLatitude(), position.getLongitude()), 0.9f));
            mapAdapter.getUISettings().setZoomControlsEnabled(true);
            // Returning true claims the click only for markers that showStations registered.
            mapAdapter.setOnMarkerClickListener((MapMarker marker) -> {
                String stationId = this.stationIdsByMarkerId.get(marker.getId());
                if (stationId != null) {
                    this.viewModel.onStationClick(stationId);
                    return true;
                }
                return false;
            });
            // Stations are requested only after the map is ready, so showStations adds its markers
            // to a map that is ready for them.
            this.viewModel.loadStations();
        }
    }

    /**
     * Needs setupBottomSheet to have run, and throws IllegalStateException when the fragment has
     * no activity, after the sheet has already been expanded.
     */
    private final void showStationDescription(WeatherStation weatherStation) {
        // The sheet is expanded before the texts are filled so the description shows right away.
        if (this.bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        Activity activity = getActivity();
        if (activity != null) {
            TextView titleView = (TextView) getStationDescriptionView().findViewById(R.id.title);
            titleView.setText(weatherStation.getName() + " (" + weatherStation.getProvider() + ")");
            titleView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_settings_input_antenna_24), null, null, null);
            titleView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin));
            TextView summaryView = (TextView) getStationDescriptionView().findViewById(R.id.summary);
            summaryView.setText(weatherStation.getSummary());
            Button button = (Button) getStationDescriptionView().findViewById(R.id.button);
            button.setText(Translator.get("Select"));
            // The listener captures this station, so the button selects the station whose
            // description is shown.
            button.setOnClickListener(view -> this.viewModel.selectStation(weatherStation));
            WeatherMapFragment weatherMapFragment = new WeatherMapFragment();
            weatherMapFragment.setArguments(getArguments());
            // Every call builds a new WeatherMapFragment and hands it the same arguments this
            // fragment received. It replaces whatever fills the R.id.weather_fragment container.
            getChildFragmentManager().beginTransaction().replace(R.id.weather_fragment, weatherMapFragment).commit();
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Both marker bitmaps are loaded once per call; if the context or either bitmap is missing, no
     * markers are added. Each call adds markers for every station without removing earlier ones,
     * and the map entries are overwritten by station id.
     */
    private final void showStations(List<WeatherStation> list) {
        AppLog.log("StationsMapFragment", "showStations: count=" + list.size());
        Context context = getContext();
        if (context != null) {
            Bitmap bitmap = DeviceBitmaps.loadBitmap(context, R.drawable.ic_station_marker);
            if (bitmap != null) {
                Context context2 = getContext();
                if (context2 != null) {
                    Bitmap premiumBitmap = DeviceBitmaps.loadBitmap(context2, R.drawable.ic_station_marker_premium);
                    if (premiumBitmap != null) {
                        for (WeatherStation weatherStation : list) {
                            Host host = Host.geti();
                            PurchaseState purchaseState = host.getPurchaseManager().getPurchaseState();
                            // The premium icon is used only when showPremiumStations is on, the
                            // station is premium and the purchase state is not unlocked. For
                            // example, with the flag on and a locked purchase, a premium station
                            // gets the premium icon, while a free station gets the normal one.
                            Bitmap markerBitmap = AppSettings.showPremiumStations && weatherStation.isPremium() && !purchaseState.isUnlocked() ? premiumBitmap : bitmap;
                            MarkerOptions options = new MarkerOptions(markerBitmap, new LatLng(weatherStation.getLatitude(), weatherStation.getLongitude()), 1.0f);
                            MapAdapter mapAdapter = this.map;
                            if (mapAdapter != null) {
                                MapMarker marker = mapAdapter.addMarkerFromBitmap(options);
                                if (marker != null) {
                                    this.markersByStationId.put(weatherStation.getId(), marker);
                                    this.stationIdsByMarkerId.put(marker.getId(), weatherStation.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The map service check comes first, so loadMapAsync is never called when the service is
     * missing. The map's onStart is forwarded in either case, and onLicenseChanged runs on every
     * start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (ensureMapServiceAvailable()) {
            ensureMapLoaded();
        }
        MapAdapter mapAdapter = this.map;
        if (mapAdapter != null) {
            mapAdapter.onStart();
        }
        this.viewModel.onLicenseChanged();
    }

    private final void collapseBottomSheet() {
        // This relies on setupBottomSheet having set bottomSheetBehavior first, otherwise it throws
        // a NullPointerException.
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Back handling is decided by the view model's hasSelection.
     */
    @Override
    public boolean doBackPressed() {
        return this.viewModel.hasSelection();
    }

    /**
     * The order matters here: rootView must exist before setupBottomSheet looks up views, and
     * viewModel must be set before the listeners and before the map-ready callback calls setupMap.
     * A null container, activity or arguments ends in IllegalStateException.
     */
    @Override
    public View doCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null) {
            this.rootView = ViewUtil.getLayoutInflater(viewGroup).inflate(R.layout.stations_map_fragment, viewGroup, false);
            setupBottomSheet();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Scoped to the activity, so the view model outlives this fragment's views and is
                // shared with anything else in the activity that asks for the same class.
                StationsMapViewModel stationsMapViewModel = (StationsMapViewModel) ViewModelProviders.of(activity).get(StationsMapViewModel.class);
                this.viewModel = stationsMapViewModel;
                // Tied to the view lifecycle owner, so updates stop when the view is destroyed and
                // null resources are skipped.
                stationsMapViewModel.getStationsLiveData().observe(getViewLifecycleOwner(), resource -> {
                    if (resource != null) {
                        onStationsUpdate(resource);
                    }
                });
                this.viewModel.setSelectionChangeListener((Boolean weatherMode) -> {
                    onWeatherModeChanged(weatherMode);
                    return Unit.INSTANCE;
                });
                this.viewModel.setStationSelectedListener((WeatherStation station, Boolean selected) -> {
                    onStationSelectionChange(station, selected);
                    return Unit.INSTANCE;
                });
                this.viewModel.setLicenseRequiredListener(() -> {
                    ConfirmDialogs.showUnlockDialog(activity);
                    return Unit.INSTANCE;
                });
                this.viewModel.setStationOpenListener((Bundle result) -> {
                    if (result == null) {
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                    finishWithResult(result);
                    return Unit.INSTANCE;
                });
                // A new map is created each time the view is created, while mapLoaded keeps its
                // old value.
                this.map = Host.geti().mapFactory.createMap(activity);
                this.map.createMapFragment(R.id.map);
                // Only a ready value of true marks the map loaded and runs setupMap; false or null
                // is ignored.
                this.map.getOnMapReady().add(EventListeners.create((Boolean ready) -> {
                    if (ready != null && ready) {
                        mapLoaded = true;
                        setupMap();
                    }
                    return Unit.INSTANCE;
                }));
                // The same arguments go to the view model here and to each WeatherMapFragment
                // built in showStationDescription.
                Bundle arguments = getArguments();
                if (arguments != null) {
                    this.viewModel.onViewCreated(arguments);
                    return this.rootView;
                }
                throw new IllegalStateException("Required value was null.".toString());
            }
            throw new IllegalStateException("Required value was null.".toString());
        }
        throw new IllegalStateException("Required value was null.".toString());
    }
}
