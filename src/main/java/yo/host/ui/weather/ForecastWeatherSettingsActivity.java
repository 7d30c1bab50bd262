/*
 * A provider selection screen that calls the view model's onViewCreated with null instead of
 * intent extras. Like the location screen, it lists the view model's items and redraws rows as
 * they change. It also gives the view model two callbacks. InfoDialogCallback shows a
 * DialogMessage as a Yes/No alert whose buttons call onDialogConfirmed or onDialogDeclined.
 * FinishCallback lets the view model close the screen. Selections go through IntegerCallback to
 * onItemClick and set the result OK.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import lib.android.ui.BaseActivity;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Translator;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.common.model.DialogMessage;
import yo.host.ui.weather.currentsettings.ForecastSettingsViewModel;

public class ForecastWeatherSettingsActivity extends BaseActivity {
    private ForecastSettingsViewModel viewModel;
    private RecyclerView recyclerView;
    private EventListener<String> titleListener = s -> applyTitle(s);

    public ForecastWeatherSettingsActivity() {
        super(Host.getInstance().themeResId);
    }

    private void onDeclineClick(DialogInterface dialogInterface, int which) {
        this.viewModel.onDialogDeclined();
    }

    /**
     * The alert shows only the message, with no title; both button labels are translated.
     */
    private void showInfoDialog(DialogMessage dialogMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage.message);
        builder.setPositiveButton(Translator.get("Yes"), (dialogInterface, which) -> onYesClick(dialogInterface, which));
        builder.setNegativeButton(Translator.get("No"), (dialogInterface, which) -> onDeclineClick(dialogInterface, which));
        builder.create().show();
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private Unit showDialogFrom(DialogMessage dialogMessage) {
        showInfoDialog(dialogMessage);
        return null;
    }

    private Unit finishActivity() {
        finish();
        return null;
    }

    private Unit handleProviderChange(Integer num) {
        this.viewModel.onItemClick(num);
        setResult(RESULT_OK);
        return null;
    }

    private void applyTitle(String str) {
        setTitle(str);
    }

    private void onYesClick(DialogInterface dialogInterface, int which) {
        this.viewModel.onDialogConfirmed();
    }

    /**
     * Public entry point used by IntegerCallback for list selections.
     */
    public Unit onProviderChange(Integer num) {
        handleProviderChange(num);
        return null;
    }

    /**
     * Public entry point used by InfoDialogCallback when the view model asks for a dialog.
     */
    public Unit onShowDialog(DialogMessage dialogMessage) {
        showDialogFrom(dialogMessage);
        return null;
    }

    /**
     * Public entry point used by FinishCallback when the view model asks to close the screen.
     */
    public Unit onFinish() {
        finishActivity();
        return null;
    }

    @Override
    protected void doCreate(Bundle bundle) {
        setContentView(R.layout.forecast_weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ForecastSettingsViewModel forecastSettingsViewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel.class);
        this.viewModel = forecastSettingsViewModel;
        // Both callbacks are assigned before onViewCreated runs, so they are already in place
        // during setup.
        forecastSettingsViewModel.showDialogListener = new InfoDialogCallback(this);
        this.viewModel.finishListener = new FinishCallback(this);
        this.viewModel.title.addListener(this.titleListener);
        this.viewModel.onViewCreated(null);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        WeatherListAdapter weatherListAdapter = new WeatherListAdapter();
        this.recyclerView.setAdapter(weatherListAdapter);
        weatherListAdapter.setItems(this.viewModel.getItems());
        // Each row's weather, as it arrives, redraws its row.
        this.viewModel.itemChangeListener = item -> {
            weatherListAdapter.updateItem(item);
            return Unit.INSTANCE;
        };
        // IntegerCallback routes the selected row index to onProviderChange.
        weatherListAdapter.onSelectionChanged = new IntegerCallback(this);
    }

    @Override
    protected void doDestroy() {
        this.viewModel.title.removeListener(this.titleListener);
    }

    @Override
    public void onBackPressed() {
        // When handleBackPressed returns true, the press is consumed and the screen stays open.
        if (this.viewModel.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
