package yo.host.ui.weather

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.android.weather.data.provider.WeatherProviders
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.map.MapAdapter
import rs.lib.mp.map.MapFactory
import yo.app.R
import yo.host.Host
import yo.host.ui.weather.map.StationsMapActivity
import yo.host.ui.weather.map.StationsMapViewModel
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.server.YoServer

@RunWith(org.robolectric.RobolectricTestRunner::class)
class WeatherScreensTest {
    private lateinit var home: Location2
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WeatherProviders.setProviderId("current", null)
        WeatherProviders.setProviderId("forecast", null)
        home = Location2("home", "Paris", EarthPosition(48.85, 2.35))
        LocationInfoCache.put(home)
        LocationInfo.homeId = "home"
        val station = { id: String -> "{\"id\":\"$id\",\"name\":\"$id name\",\"type\":\"metar\",\"provider\":\"metar\",\"latitude\":48.8,\"longitude\":2.3}" }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path!!.contains("station_list")) "{\"station\":[${station("lfpg")},${station("lfpb")}]}"
                else "{\"weather\":{\"temperature\":{\"value\":21.4},\"sky\":{\"clouds\":\"clear\"}}}")
        }
        server.start()
        YoServer.url = server.url("/api").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun rows(list: ViewGroup): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    @Test
    fun propertiesFragmentOpensEachSourceScreenAndShowsTheNewChoice() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, WeatherPropertiesFragment.newInstance("home")).commitNow()
        val list = activity.requireViewById<ListView>(R.id.weatherList)
        val summary = { i: Int -> rows(list)[i].requireViewById<TextView>(R.id.summary).text.toString() }
        assertEquals(listOf("Foreca Nowcasting", "Foreca"), listOf(summary(0), summary(1)))

        val screens = listOf(CurrentWeatherSettingsActivity::class.java, ForecastWeatherLocationSettingsActivity::class.java)
        listOf("current", "forecast").forEachIndexed { i, stream ->
            list.performItemClick(rows(list)[i], i, i.toLong())
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(screens[i].name, started.intent.component!!.className)
            assertEquals("home", started.intent.getStringExtra("extra_location_id"))
            home.setProviderId(stream, "yrno")
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
            assertEquals("Yr.no", summary(i))
        }
    }

    @Test
    fun currentWeatherScreenListsStationsPicksOneAndOpensTheMap() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity::class.java).putExtra("extra_location_id", "home")
        val activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, intent).setup().get()
        assertEquals("Current weather - Paris", activity.title)
        val list = activity.requireViewById<ViewGroup>(R.id.list)
        waitFor { rows(list).size > 7 }
        val rows = rows(list)
        assertEquals("lfpg name", rows[6].requireViewById<TextView>(R.id.title).text.toString())

        rows[5].requireViewById<View>(R.id.button).performClick()
        val map = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StationsMapActivity::class.java.name, map.intent.component!!.className)
        assertEquals(11, map.requestCode)
        assertEquals(48.85, map.intent.getDoubleExtra("extra_lat", 0.0), 1e-6)

        rows[6].performClick()
        activity.onBackPressed()
        assertEquals("lfpg", home.stationId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stationsMapShowsStationsAndReturnsTheSelectedOne() {
        var map: MapAdapter? = null
        Host.geti().mapFactory = object : MapFactory() {
            override fun createMap(activity: FragmentActivity) = super.createMap(activity).also { map = it }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), StationsMapActivity::class.java)
            .putExtras(StationsMapViewModel.makeLocationArgs(48.85, 2.35, "home"))
        val controller = Robolectric.buildActivity(StationsMapActivity::class.java, intent).setup()
        val activity = controller.get()
        waitFor { map!!.markers.size == 3 } // the start point and two stations
        assertEquals(48.85, map!!.cameraPosition.target.latitude, 1e-6)

        assertTrue(map!!.click(map!!.markers[2]))
        val sheet = activity.requireViewById<ViewGroup>(R.id.station_description_container)
        settle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).state)
        assertEquals("lfpb name (metar)", sheet.requireViewById<TextView>(R.id.title).text.toString())
        waitFor { activity.findViewById<TextView?>(R.id.temperature)?.text?.isNotEmpty() == true }
        assertEquals("21°", activity.requireViewById<TextView>(R.id.temperature).text.toString())
        assertTrue(!map!!.markers[2].isVisible && map!!.markers[3].isVisible) // the selected marker stands in

        activity.onBackPressed() // first back only drops the selection
        settle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).state)
        map!!.click(map!!.markers[2])
        sheet.requireViewById<View>(R.id.button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("lfpb", shadowOf(activity).resultIntent.getStringExtra("station_id"))
    }
}
