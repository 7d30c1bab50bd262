/*
 * Builds the weather options screen in code, with no layout file. onCreate gets the view model, a
 * two-line adapter and a ListView, and wires the model's dialog callbacks and click events. It
 * then calls onViewCreated before the first showItems. showItems rebuilds the rows from seven
 * model values after a confirmed dialog and after a child screen's result that the model accepts.
 */
package yo.host.ui.options.weather

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import rs.lib.mp.locale.Translator
import yo.host.ui.landscape.common.model.DialogMessage
import yo.host.ui.landscape.common.model.SettingsItem
import yo.host.ui.weather.CurrentWeatherSettingsActivity
import yo.host.ui.weather.ForecastWeatherSettingsActivity
import yo.host.ui.weather.WeatherPropertiesActivity

/**
 * The weather options: WeatherSettingsViewModel's rows in a plain list (title and label). A click
 * opens the row's target (1 current weather, 2 forecast, 3 the home location's weather), whose
 * result refreshes the rows. A detail the providers don't give (dimmed) is Foreca's only: its click
 * offers to switch to Foreca's providers, asking again when the location has its own.
 */
class WeatherOptionsActivity : AppCompatActivity() {
    private lateinit var model: WeatherSettingsViewModel
    private lateinit var adapter: ArrayAdapter<SettingsItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Translator.translate("Weather")
        model = ViewModelProvider(this)[WeatherSettingsViewModel::class.java]
        // ArrayAdapter writes the item's toString into text1, but getView below overwrites both
        // text views itself.
        adapter = object : ArrayAdapter<SettingsItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val item = getItem(position)!!
                view.requireViewById<TextView>(android.R.id.text1).text = item.title
                // Only WeatherSettingsItem rows have a label; any other SettingsItem gets an empty
                // second line.
                view.requireViewById<TextView>(android.R.id.text2).text = (item as? WeatherSettingsItem)?.label
                // Only detail rows (ids 2 to 4) whose selected flag is set are dimmed; all others
                // stay fully opaque.
                view.alpha = if (isDetail(item) && item.selected) 0.5f else 1f
                return view
            }
        }
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position)!!
            // Detail rows go to the Foreca warning with their selected flag; every other row is
            // passed by id to onPropertyClick.
            if (isDetail(item)) model.showForecaOnlyWarning(item.selected, item) else model.onPropertyClick(item.id)
        }
        // Both model dialogs share ask: OK runs the model's action and then redraws the rows,
        // while Cancel does nothing.
        model.onInfoDialog = { ask(it) { model.confirmProviders() } }
        model.onUseProviderDialog = { ask(it) { model.refreshProviders() } }
        setContentView(list)
        // The event payload must be non-null; its id picks the screen in open.
        model.clickEvents.addFunction { open(it!!.id) }
        // Runs after every listener is set and before showItems reads the row values.
        model.onViewCreated()
        showItems()
    }

    private fun showItems() {
        // The rows are rebuilt from scratch each time, and the order of addAll is the display
        // order.
        adapter.clear()
        adapter.addAll(model.sourceItem.value, model.secondarySourceItem.value, model.locationItem.value, model.fixItem.value,
            model.waterTemperatureItem.value, model.uvIndexItem.value, model.rainChanceItem.value)
    }

    /** Water temperature, UV index, rain chance. */
    private fun isDetail(item: SettingsItem) = item.id in 2..4

    private fun ask(message: DialogMessage, yes: () -> Unit) {
        AlertDialog.Builder(this).setMessage(message.message)
            .setPositiveButton(android.R.string.ok) { _, _ -> yes(); showItems() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun open(target: Int) {
        val screen = when (target) {
            1 -> CurrentWeatherSettingsActivity::class.java
            2 -> ForecastWeatherSettingsActivity::class.java
            3 -> WeatherPropertiesActivity::class.java
            else -> return
        }
        // The target number doubles as the request code, which onActivityResult hands back to the
        // model.
        startActivityForResult(Intent(this, screen), target)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Rows are redrawn only when the model reports that the result applies.
        if (model.onActivityResult(requestCode)) showItems()
    }

    companion object {
        @JvmStatic
        fun open(activity: Activity) = activity.startActivity(Intent(activity, WeatherOptionsActivity::class.java))
    }
}
