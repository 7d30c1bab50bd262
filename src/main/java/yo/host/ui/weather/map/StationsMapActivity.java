/*
 * Activity that hides its action bar and shows a StationsMapFragment in R.id.fragment_container,
 * passing the host's init task to its base class.
 */
package yo.host.ui.weather.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import platform.android.app.BaseFragmentActivity;

import yo.app.R;
import yo.host.Host;

public final class StationsMapActivity extends BaseFragmentActivity<StationsMapFragment> {
    public StationsMapActivity() {
        super(Host.getInstance().initTask, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.stations_map_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected StationsMapFragment doCreateFragment(Bundle savedInstanceState) {
        StationsMapFragment fragment = new StationsMapFragment();
        Intent intent = getIntent();
        // The fragment takes the launching intent's extras as its arguments, so callers pass the
        // map's settings as intent extras.
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}
