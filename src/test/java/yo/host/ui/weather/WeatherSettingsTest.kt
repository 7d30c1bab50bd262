/*
 * Robolectric tests for the weather settings: the forecast provider screen, both as the default
 * and for one location, the current weather view model backed by a MockWebServer, and the weather
 * options view model. setUp resets the shared WeatherProviders choices and registers a home
 * location, Paris, in LocationInfoCache. Each test then works the screens through clicks, dialog
 * answers and back presses. It checks whether a choice lands on the global WeatherProviders
 * setting or on the LocationInfo.
 */
package yo.host.ui.weather

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import platform.android.weather.data.provider.WeatherProviders
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.task.waitFor
import yo.app.R
import yo.host.ui.landscape.common.model.DialogMessage
import yo.host.ui.landscape.common.model.PropertyClick
import yo.host.ui.options.weather.WeatherSettingsViewModel
import yo.host.ui.weather.currentsettings.CurrentWeatherSettingsViewModel
import yo.host.ui.weather.currentsettings.ErrorItem
import yo.host.ui.weather.currentsettings.HeaderItem
import yo.host.ui.weather.currentsettings.ItemType
import yo.host.ui.weather.currentsettings.ProviderListItem
import yo.host.ui.weather.currentsettings.WeatherStation
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class WeatherSettingsTest {
    /**
     * A new LocationInfo is built in setUp before every test, so a provider or station set on it
     * in one test does not carry into the next.
     */
    private lateinit var home: LocationInfo

    @Before
    fun setUp() {
        // WeatherProviders is used as one object across the tests, so the current and forecast
        // choices are cleared to null here. Otherwise an earlier test's "yrno" or "foreca" would
        // still be selected.
        WeatherProviders.setProviderId("current", null)
        WeatherProviders.setProviderId("forecast", null)
        // The coordinates 48.85, 2.35 come back in the station request as lat=48.8500&lon=2.3500,
        // formatted to four decimals.
        home = LocationInfo("home", "Paris", EarthPosition(48.85, 2.35))
        LocationInfoCache.put(home)
        // The "home" id matches the key used in the intents and bundles below.
        LocationManager.homeId = "home"
    }

    private fun rows(list: ViewGroup): List<View> {
        // The list has no child rows to click until it is measured and laid out. A fixed 480 x
        // 1600 px is tall enough for every row these screens show.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun forecastScreenPicksProviderAndOffersItToTheHomeLocation() {
        // Home starts with its own forecast provider. After the dialog below is accepted, that
        // override is gone (null), so the location follows the default choice.
        home.setProviderId("forecast", "foreca")
        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup().get()
        assertEquals("Weather forecast", activity.title)
        val rows = rows(activity.findViewById<View>(R.id.list) as ViewGroup)
        assertEquals(3, rows.size) // Default, Foreca, Yr.no
        // Row 2 is Yr.no. Clicking it sets the default forecast provider at once, before the
        // screen is left.
        rows[2].performClick()
        assertEquals("yrno", WeatherProviders.getProviderId("forecast"))

        // Leaving brings up a dialog that names the chosen provider and the home city.
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to use \"Yr.no\" for \"Paris\"?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The main looper is drained so the work posted by the button click runs before the
        // location and the finishing state are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(home.getProviderId("forecast"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationForecastScreenSavesOnTheLocation() {
        // The "extra_location_id" extra ties the screen to one location, which is why the title
        // gets " - Paris".
        val intent = Intent(RuntimeEnvironment.getApplication(), ForecastWeatherLocationSettingsActivity::class.java)
            .putExtra("extra_location_id", "home")
        val activity = Robolectric.buildActivity(ForecastWeatherLocationSettingsActivity::class.java, intent).setup().get()
        assertEquals("Weather forecast - Paris", activity.title)
        // Row 1 is Foreca. On this screen the choice is saved on the location only, and the global
        // forecast setting stays null.
        rows(activity.findViewById<View>(R.id.list) as ViewGroup)[1].performClick()
        assertEquals("foreca", home.getProviderId("forecast"))
        assertNull(WeatherProviders.getProviderId("forecast"))
    }

    @Test
    fun currentWeatherModelListsNearbyStationsAndSelectsOne() {
        val server = MockWebServer()
        server.start()
        try {
            // YoServer.url is pointed at the mock server, so the model's station list request goes
            // to the dispatcher below.
            YoServer.url = server.url("/api").toString()
            // Builds one station's JSON. The name is the id plus " name", and the provider equals
            // the type.
            val station = { id: String, type: String -> "{\"id\":\"$id\",\"name\":\"$id name\",\"type\":\"$type\",\"provider\":\"$type\",\"latitude\":48.8,\"longitude\":2.3}" }
            // The station list as asked for; the provider rows' weather fails.
            var stations = MockResponse().setBody("{\"station\":[${station("lfpg", "metar")},${station("lfpg", "metar")},${station("p1", "pws")}]}")
            // Records every station_list path so the test can check that exactly one request was
            // made, with which query.
            val stationPaths = ArrayList<String>()
            server.dispatcher = object : Dispatcher() {
                // The dispatcher reads the `stations` variable each time a request arrives.
                // Reassigning it later changes the answer to the next reload. Every other request
                // gets a 500.
                override fun dispatch(request: RecordedRequest) =
                    if (request.path!!.contains("station_list")) stations.also { stationPaths.add(request.path!!) } else MockResponse().setResponseCode(500)
            }
            val model = CurrentWeatherSettingsViewModel()
            var dialog: DialogMessage? = null
            var finished = false
            model.setStationDialogCallback { dialog = it }
            model.setFinishCallback { finished = true }
            // The location comes in through the same "extra_location_id" key that the activities
            // use.
            model.onViewCreated(Bundle().apply { putString("extra_location_id", "home") })
            assertEquals("Current weather - Paris", model.title.value)
            // Stations load asynchronously, so the test waits until at least one station row is
            // present.
            waitFor { model.items.value.any { it is WeatherStation } }
            val items = model.items.value
            assertEquals(listOf("/api?request=station_list&lat=48.8500&lon=2.3500&output=json&format=2&cid=${YoServer.cid}"), stationPaths)
            // With no weather, a provider row shows no spinner, nor a temperature.
            waitFor { items.subList(1, 5).all { (it as ProviderListItem).providerInfo?.temperature == null && it.providerInfo != null } }
            // The response lists lfpg twice and p1 once, yet only "lfpg name" and "p1 name"
            // appear. Index 0 is the service header, 1 to 4 are providers, 5 is the station
            // header, 6 and 7 are stations, and 8 is the add row.
            assertEquals(listOf("Weather service", "Default", "Foreca Nowcasting", "Foreca", "Yr.no", "Paris - Weather stations", "lfpg name", "p1 name", "Add your weather station"),
                items.map { it.text.toString() })
            assertTrue((items[5] as HeaderItem).isButtonVisible)

            // A private station asks first; the answer selects it, and leaving saves it on the location.
            model.onItemClick(7)
            // The click alone does not select the private station. The selection waits on the
            // dialog handed to the station dialog callback.
            assertFalse(items[7].isSelected)
            // Running the dialog's positive action is what selects row 7.
            dialog!!.positiveAction!!.invoke()
            assertTrue(items[7].isSelected)
            // A back press returns true, writes "p1" to home.stationId and fires the finish
            // callback.
            assertTrue(model.onBackPressed())
            assertEquals("p1", home.stationId)
            assertTrue(finished)

            // A failed reload shows the stations known so far and a Retry row.
            stations = MockResponse().setResponseCode(500)
            // The dispatcher now answers station_list with a 500.
            model.onRefreshStations()
            waitFor { model.items.value.any { it is ErrorItem } }
            val error = model.items.value.last() as ErrorItem
            assertEquals("Retry", error.buttonText)
            // After the failed reload, the two stations loaded before (lfpg and p1) stay listed,
            // and the error row is added last.
            assertEquals(2, model.items.value.count { it.type == ItemType.TYPE_STATION })
        } finally {
            // Shutting down inside finally closes the server even when an assertion above throws.
            server.shutdown()
        }
    }

    @Test
    fun weatherOptionsModelTellsWhichDetailsTheProvidersGive() {
        val model = WeatherSettingsViewModel()
        val clicks = ArrayList<Int>()
        // Collects the id carried by each PropertyClick that the model sends.
        model.clickEvents.addFunction { clicks.add((it as PropertyClick).id) }
        WeatherProviders.setProviderId("current", "foreca")
        WeatherProviders.setProviderId("forecast", "foreca")
        model.onViewCreated()
        // With Foreca for both current and forecast, water temperature is not marked as given.
        assertFalse(model.waterTemperatureItem.value.selected)
        assertTrue(model.fixItem.value.selected) // the landscape shows "#home"
        assertEquals("Current weather", model.sourceItem.value.title)
        assertEquals("Foreca", model.sourceItem.value.label)
        // The second source row is the forecast one.
        assertEquals("Weather forecast", model.secondarySourceItem.value.title)

        WeatherProviders.setProviderId("forecast", "yrno")
        // onDetailsChanged recomputes the details after the forecast provider moves to yrno: UV
        // index becomes selected and rain chance does not.
        model.onDetailsChanged()
        assertTrue(model.uvIndexItem.value.selected)
        assertFalse(model.rainChanceItem.value.selected)

        var asked: DialogMessage? = null
        model.onUseProviderDialog = { asked = it }
        // Home gets a current provider that differs from the global "foreca", and confirmProviders
        // then asks about Foreca for Paris.
        home.setProviderId("current", "metar")
        model.confirmProviders()
        assertEquals("Do you want to use \"Foreca\" for \"Paris\"?", asked!!.message)
        // After refreshProviders, home's current override is null. The global forecast reads
        // "foreca" again, though yrno was set above, and UV index is no longer selected.
        model.refreshProviders()
        assertNull(home.getProviderId("current"))
        assertEquals("foreca", WeatherProviders.getProviderId("forecast"))
        assertFalse(model.uvIndexItem.value.selected)

        // Clicks at positions 0, 1, 5 and 2 send ids 1, 2, 3 and -1, in that order.
        listOf(0, 1, 5, 2).forEach { model.onPropertyClick(it) }
        assertEquals(listOf(1, 2, 3, -1), clicks)
    }
}
