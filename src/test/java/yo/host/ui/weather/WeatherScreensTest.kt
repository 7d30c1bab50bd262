/*
 * Drives the weather screens from MainActivity's menus under Robolectric: current-weather settings
 * with providers and stations, the forecast provider options, and the station map. setUp clears
 * both global provider choices and makes Paris the home location. It also starts a server that
 * lists two metar stations, lfpb marked premium, and answers every other request with 21.4° and a
 * clear sky. Screens are chained by building each activity from the intent its caller started, and
 * results are handed back by hand. Calls to Host.create then check what was stored.
 */
package yo.host.ui.weather

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import platform.android.weather.data.provider.WeatherProviders
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.task.waitFor
import yo.activity.MainActivity
import yo.app.R
import yo.host.Host
import yo.host.ui.options.weather.WeatherOptionsActivity
import yo.host.ui.weather.map.StationsMapActivity
import yo.host.ui.weather.map.StationsMapViewModel
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.server.YoServer
import yo.widget.WidgetHelper

@RunWith(org.robolectric.RobolectricTestRunner::class)
class WeatherScreensTest {
    private lateinit var home: LocationInfo
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Clearing both global provider ids makes each test start from the defaults.
        WeatherProviders.setProviderId("current", null)
        WeatherProviders.setProviderId("forecast", null)
        home = LocationInfo("home", "Paris", EarthPosition(48.85, 2.35))
        Host.geti().getModel().getLocationManager().run { applyLocation(home); commit() }
        // lfpb is a premium station.
        val station = { id: String, lat: Double -> "{\"id\":\"$id\",\"name\":\"$id name\",\"type\":\"metar\",\"provider\":\"metar\",\"latitude\":$lat,\"longitude\":2.3,\"premium\":${id == "lfpb"}}" }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path!!.contains("station_list")) "{\"station\":[${station("lfpg", 48.8)},${station("lfpb", 48.9)}]}"
                else "{\"weather\":{\"temperature\":{\"value\":21.4},\"sky\":{\"clouds\":\"clear\"}}}")
        }
        server.start()
        // The base url ends in /api, so every screen's requests reach this server.
        YoServer.url = server.url("/api").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun rows(list: ViewGroup): List<View> {
        // Lists create their rows only when measured and laid out, so each call lays the list out
        // in a fixed 480x1600 frame before reading its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Runs the tasks due within the next second of looper time, which plain idling would leave
     * pending.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    /** Starts the screen that [from] started last. */
    private fun <T : Activity> next(from: Activity, screen: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        // Fails if the last started screen is not the expected one.
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Hands the finished [screen]'s result back to [to]. */
    private fun returnResult(screen: Activity, to: Activity) {
        assertTrue(screen.isFinishing)
        // Passes the finished screen's result code and intent to the caller's onActivityResult.
        shadowOf(to).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** From the main screen's menu: the home location's weather, its current-weather row. */
    private fun openCurrentWeatherScreen(): Pair<WeatherPropertiesActivity, CurrentWeatherSettingsActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_weather)
        val properties = next(main, WeatherPropertiesActivity::class.java)
        val list = properties.requireViewById<ListView>(R.id.weatherList)
        // Row 0 is the current-weather row.
        list.performItemClick(rows(list)[0], 0, 0)
        return properties to next(properties, CurrentWeatherSettingsActivity::class.java)
    }

    @Test
    fun currentWeatherScreenShowsProviderWeatherAndKeepsPremiumStationsLocked() {
        val activity = openCurrentWeatherScreen().second
        assertEquals("Current weather - Paris", activity.title)
        val list = activity.requireViewById<ViewGroup>(R.id.list)
        // Nine rows in all; rows 1 to 4 show 21.4 rounded to "21°" once the weather has loaded
        // from the server.
        waitFor { rows(list).size == 9 && rows(list).subList(1, 5).all { it.requireViewById<TextView>(R.id.temperature).text == "21°" } }

        // Row 7 is the premium station lfpb.
        val premium = rows(list)[7]
        assertEquals("lfpb name", premium.requireViewById<TextView>(R.id.title).text.toString())
        assertTrue(premium.requireViewById<View>(R.id.lock).isShown)
        premium.performClick()
        // Confirming the dialog leaves the license locked and the premium station unchosen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(Host.geti().getPurchaseManager().getPurchaseState().isUnlocked)
        assertFalse(rows(list)[7].requireViewById<RadioButton>(R.id.radio).isChecked)

        rows(list)[6].performLongClick() // removes lfpg
        // The list shrinks by one, and lfpb moves up to index 6.
        assertEquals(8, rows(list).size)
        assertEquals("lfpb name", rows(list)[6].requireViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun forecastChangeInTheWeatherOptionsShowsOnReturnAndLasts() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_weather_options)
        val options = next(main, WeatherOptionsActivity::class.java)
        // The options list is the first child of the content view.
        val list = options.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Builds a fresh view for a position and reads its second text line.
        val label = { i: Int -> list.adapter.getView(i, null, list).requireViewById<TextView>(android.R.id.text2).text.toString() }
        assertEquals(listOf("Default", "Default"), listOf(label(0), label(1)))

        // The old dispatcher is kept so that the wrapper forwards every request except yrno
        // forecasts.
        val answer = server.dispatcher
        server.dispatcher = object : Dispatcher() { // Yr.no's forecast fails
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.contains("forecast_provider=yrno")) MockResponse().setResponseCode(500) else answer.dispatch(request)
        }
        // Position 1 is the forecast provider row, the one label(1) reads.
        list.performItemClick(null, 1, 1)
        val forecast = next(options, ForecastWeatherSettingsActivity::class.java)
        val forecastRows = { rows(forecast.findViewById<View>(R.id.list) as ViewGroup) }
        // Three providers; the third, empty temperature belongs to yrno, whose request fails.
        waitFor { forecastRows().map { it.requireViewById<TextView>(R.id.temperature).text.toString() } == listOf("21°", "21°", "") }
        // Each row's icon is compared with the resource at offset + UNSUPPORTED, which only the
        // failed provider's row shows.
        val unsupported = forecastRows().map { shadowOf(it.requireViewById<ImageView>(R.id.weather_icon).drawable).createdFromResId == WidgetHelper.getIconResourceOffset() + WeatherIcon.UNSUPPORTED }
        assertEquals(listOf(false, false, true), unsupported)
        // A provider whose forecast failed can still be chosen.
        forecastRows()[2].performClick() // Yr.no
        // Back finishes the screen with its result, which is then handed to the options screen.
        forecast.onBackPressed()
        returnResult(forecast, options)
        assertEquals("Yr.no", label(1))
        // UV index is Foreca's only now: its dialog, then the question for the home's own provider, switch to Foreca's
        home.setProviderId("forecast", "yrno")
        // Position 5 is the UV index row.
        list.performItemClick(null, 5, 5)
        // Two dialogs are confirmed in turn, settling after each so the second one appears.
        repeat(2) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle() }
        // The home's own forecast provider is cleared, and the global choice becomes foreca.
        assertNull(home.getProviderId("forecast"))
        assertEquals("foreca", WeatherProviders.getProviderId("forecast"))
        // The row is shown fully opaque.
        assertEquals(1f, list.adapter.getView(5, null, list).alpha)

        // The global choice survives a new Host.
        Host.create(RuntimeEnvironment.getApplication())
        assertEquals("foreca", WeatherProviders.getProviderId("forecast"))
    }

    @Test
    fun stationPickedOnTheMapIsTheLocationsStationAfterARestart() {
        val (properties, current) = openCurrentWeatherScreen()
        val list = current.requireViewById<ViewGroup>(R.id.list)
        // More than seven rows means the stations are listed.
        waitFor { rows(list).size > 7 }
        // Row 5's button opens the station map for a result.
        rows(list)[5].requireViewById<View>(R.id.button).performClick()
        val map = Robolectric.buildActivity(StationsMapActivity::class.java, shadowOf(current).nextStartedActivityForResult.intent).setup().get()
        val markers = { map.requireViewById<ViewGroup>(R.id.map).getChildAt(0) as? ViewGroup }
        waitFor { markers()?.childCount == 3 } // the start point and two stations
        // Child 2 is lfpb.
        markers()!!.getChildAt(2).performClick()
        val sheet = map.requireViewById<ViewGroup>(R.id.station_description_container)
        // Lets the bottom sheet reach its expanded state.
        settle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).state)
        assertEquals("lfpb name (metar)", sheet.requireViewById<TextView>(R.id.title).text.toString())
        // The selected station's temperature loads asynchronously.
        waitFor { map.findViewById<TextView?>(R.id.temperature)?.text?.isNotEmpty() == true }
        assertEquals("21°", map.requireViewById<TextView>(R.id.temperature).text.toString())
        // The weather panel's view made anew: its old view's observer goes with that view.
        val sheetFragments = map.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager
        val weatherPanel = sheetFragments.findFragmentById(R.id.weather_fragment)!!
        // commitNow applies the detach at once, so the check below sees the observer already gone.
        sheetFragments.beginTransaction().detach(weatherPanel).commitNow()
        assertFalse(ViewModelProvider(map).get(StationsMapViewModel::class.java).getWeatherLiveData().hasObservers())
        sheetFragments.beginTransaction().attach(weatherPanel).commitNow()
        // After reattaching, the new view observes again and shows the temperature.
        waitFor { map.findViewById<TextView?>(R.id.temperature)?.text?.toString() == "21°" }

        map.onBackPressed() // first back only drops the selection
        settle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).state)
        assertFalse(map.isFinishing)
        markers()!!.getChildAt(1).performClick() // lfpg
        settle()
        // The sheet's button chooses the station and finishes the map with its result.
        sheet.requireViewById<View>(R.id.button).performClick()
        returnResult(map, current)
        current.onBackPressed()
        // On back, the current-weather screen finishes, and its result goes to the properties
        // screen.
        returnResult(current, properties)
        val summary = rows(properties.requireViewById<ViewGroup>(R.id.weatherList))[0].requireViewById<TextView>(R.id.summary)
        // The current-weather row's summary now names lfpg.
        assertTrue(summary.text.contains("lfpg name"))

        Host.create(RuntimeEnvironment.getApplication())
        // After the restart, the cached home location holds lfpg as its station.
        assertEquals("lfpg", LocationInfoCache.findById("home").stationId)
    }
}
