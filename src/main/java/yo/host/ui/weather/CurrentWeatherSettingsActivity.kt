/*
 * Hosts the current-weather settings screen, a toolbar over a vertical list of provider items
 * shown by WeatherListAdapter, and leaves every decision to CurrentWeatherSettingsViewModel.
 * doCreate first wires the view model's observables and callbacks to UI actions (dialogs,
 * scrolling, opening the stations map, finishing with RESULT_OK). It then wires adapter clicks
 * back to the view model and only then calls onViewCreated with the intent extras. Results from
 * the stations map return through onActivityResult, and back presses are offered to the view model
 * first.
 */
package yo.host.ui.weather

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lib.android.ui.ActivityController
import lib.android.ui.BaseActivity
import rs.lib.mp.locale.Translator
import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.common.model.DialogMessage
import yo.host.ui.landscape.common.model.PropertyClick
import yo.host.ui.weather.currentsettings.CurrentWeatherSettingsViewModel
import yo.host.ui.weather.currentsettings.ProviderItem
import yo.host.ui.weather.currentsettings.WeatherStation
import yo.host.ui.weather.map.StationsMapActivity
import yo.host.util.WebUtil

class CurrentWeatherSettingsActivity : BaseActivity<ActivityController>(Host.getInstance().initTask) {

  private lateinit var viewModel: CurrentWeatherSettingsViewModel

  /**
   * checkNotNull makes a null item list throw IllegalStateException instead of clearing the list.
   */
  private val onProvidersChanged: (List<ProviderItem>?) -> Unit = { providerAdapter.setItems(checkNotNull(it)) }

  private val onTitleChanged: (String?) -> Unit = { title = it }

  /**
   * Both getters look the view up again on each access, so any use before the adapter is assigned
   * in doCreate fails the cast to WeatherListAdapter.
   */
  private val providerAdapter: WeatherListAdapter get() = recyclerView.adapter as WeatherListAdapter

  private val recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.list)!!

  override fun doCreate(savedInstanceState: Bundle?) {
    setContentView(R.layout.current_weather_settings_activity)

    val toolbarView = findViewById<Toolbar>(R.id.toolbar)!!
    setSupportActionBar(toolbarView)
    toolbarView.setNavigationOnClickListener { onBackPressed() }
    val actionBar = supportActionBar
    actionBar?.setDisplayHomeAsUpEnabled(true)

    // The provider keeps the view model alive across configuration changes, so a recreated
    // activity gets the same instance and registers its callbacks again.
    viewModel = ViewModelProviders.of(this).get(CurrentWeatherSettingsViewModel::class.java)

    // These two callbacks are kept in fields so that doDestroy can remove exactly these instances;
    // the setter-style callbacks below are not removed there.
    viewModel.title.addCallback(onTitleChanged)
    viewModel.items.addCallback(onProvidersChanged)
    viewModel.setItemChangedCallback { providerAdapter.updateItem(it) }
    viewModel.setDialogCallback(::showConsentDialog)
    viewModel.setMessageCallback(::showAlert)
    viewModel.setLinkClickCallback { WebUtil.openUri(this, Uri.parse("https://www.pwsweather.com")) }
    viewModel.setStartActivityCallback(::openStationsMap)
    viewModel.setStationSelectedCallback(::scrollToItem)
    viewModel.setStationBlockedCallback { ConfirmDialogs.showUnlockDialog(this) }
    // The warning dialog reports only agreement; its cancel button tells the view model nothing.
    viewModel.setStationDialogCallback { ConfirmDialogs.showWarningDialog(this, it.message) { it.positiveCallback?.invoke() } }
    // The view model finishes the screen once it has saved a change.
    viewModel.setFinishCallback {
      setResult(Activity.RESULT_OK)
      finish()
    }

    recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    val adapter = WeatherListAdapter()
    adapter.onSelectionChanged = { viewModel.selectItemAt(it) }
    adapter.setOnItemClick { viewModel.onItemClick(it) }
    adapter.setOnRemoveClick { if (it is WeatherStation) viewModel.onStationAction(it) }
    adapter.setOnRefreshClick { viewModel.onRefreshStations() }
    adapter.setOnLinkClick { viewModel.onLinkClick() }
    adapter.setOnHeaderButtonClick { viewModel.onHeaderButtonClick() }
    recyclerView.adapter = adapter

    // This must come after the adapter is attached, because any item or title updates it triggers
    // go through providerAdapter.
    viewModel.onViewCreated(intent.extras)
  }

  override fun doDestroy() {
    viewModel.title.removeCallback(onTitleChanged)
    viewModel.items.removeCallback(onProvidersChanged)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Cancelled or failed results return here, skipping both the view model and
    // super.onActivityResult.
    if (resultCode != Activity.RESULT_OK) return
    viewModel.onActivityResult(requestCode, data)
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onBackPressed() {
    // A true result means the view model has handled the press, and the activity stays open.
    if (viewModel.onBackPressed()) return
    super.onBackPressed()
  }

  override fun onStart() {
    super.onStart()
    // The refresh is skipped until isReady is true.
    if (!isReady) return
    viewModel.refreshOnPurchaseChange()
  }

  private fun openStationsMap(click: PropertyClick) {
    // Only id 11 opens the map and other ids are ignored; the id doubles as the request code that
    // onActivityResult hands back to the view model.
    when (click.id) {
      11 -> {
        val intent = Intent(this, StationsMapActivity::class.java)
        val extras = click.extras
        if (extras != null) {
          intent.putExtras(extras)
        }
        startActivityForResult(intent, click.id)
      }
    }
  }

  private fun scrollToItem(item: ProviderItem) {
    val position = providerAdapter.indexOfItem(item)
    // A negative index means the item is not in the adapter, so nothing scrolls.
    if (position < 0) return

    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
    // An offset of 0 places the item at the top edge of the list.
    layoutManager.scrollToPositionWithOffset(position, 0)
  }

  private fun showConsentDialog(dialog: DialogMessage) {
    ConfirmDialogs.showConfirmDialog(this, dialog.message,
        { dialog.positiveCallback?.invoke() },
        { dialog.negativeCallback?.invoke() },
        { dialog.cancelCallback?.invoke() }
    )
  }

  private fun showAlert(message: String) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    // Yes and No map to onFinishClick and onCancelClick; with no cancel listener set, closing the
    // dialog by the back key reaches neither of them.
    builder.setPositiveButton(Translator.translate("Yes")) { _, _ -> viewModel.onFinishClick() }
    builder.setNegativeButton(Translator.translate("No")) { _, _ -> viewModel.onCancelClick() }
    builder.create().show()
  }

  companion object
}
