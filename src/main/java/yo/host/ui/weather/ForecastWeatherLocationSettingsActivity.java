/*
 * A screen that lists weather providers for one location, set up from the launching intent's
 * extras. doCreate wires back navigation on the toolbar, obtains the ForecastSettingsViewModel,
 * and follows its title. It then fills a vertical list from the view model's items and redraws
 * single rows as they change. Row selection goes through LocationCallback to the view model's
 * onItemClick and marks the result OK. Back presses are offered to the view model first.
 */
package yo.host.ui.weather;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import lib.android.ui.BaseActivity;

import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.currentsettings.ForecastSettingsViewModel;

public class ForecastWeatherLocationSettingsActivity extends BaseActivity {
    private ForecastSettingsViewModel viewModel;
    private RecyclerView recyclerView;
    /**
     * Kept in a field so that the same instance added in doCreate can be removed in doDestroy.
     */
    private EventListener<String> titleListener = s -> applyTitle(s);

    public ForecastWeatherLocationSettingsActivity() {
        super(Host.getInstance().themeResId);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private Unit handlePropertyChange(Integer num) {
        this.viewModel.onItemClick(num);
        // Each selection marks the activity's result OK for the caller.
        setResult(RESULT_OK);
        return null;
    }

    public Unit onPropertyChange(Integer num) {
        handlePropertyChange(num);
        return null;
    }

    private void applyTitle(String str) {
        setTitle(str);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        setContentView(R.layout.forecast_weather_location_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ForecastSettingsViewModel forecastSettingsViewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel.class);
        this.viewModel = forecastSettingsViewModel;
        forecastSettingsViewModel.title.addListener(this.titleListener);
        // The view model is set up from the extras before the list reads its items.
        this.viewModel.onViewCreated(getIntent().getExtras());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        this.recyclerView = recyclerView;
        // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        WeatherListAdapter weatherListAdapter = new WeatherListAdapter();
        this.recyclerView.setAdapter(weatherListAdapter);
        weatherListAdapter.setItems(this.viewModel.getItems());
        // Each row's weather, as it arrives, redraws its row.
        this.viewModel.itemChangeListener = item -> {
            weatherListAdapter.updateItem(item);
            return Unit.INSTANCE;
        };
        weatherListAdapter.onSelectionChanged = new LocationCallback(this);
    }

    @Override
    protected void doDestroy() {
        // The view model can outlive the activity, so the title listener is detached here to stop
        // updates reaching a destroyed screen.
        this.viewModel.title.removeListener(this.titleListener);
    }

    @Override
    public void onBackPressed() {
        // When handleBackPressed returns true, the press is consumed and the activity stays open.
        if (this.viewModel.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
