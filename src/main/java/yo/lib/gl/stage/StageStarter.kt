package yo.lib.gl.stage

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.Platform
import rs.lib.mp.audio.SoundManager
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.json.JsonUtil
import weather.moment.MomentWeather
import yo.host.Host
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Builds the landscape stage of the home location on a GL renderer, for the main screen and the
 * wallpaper: Location and MomentModel, YoStage with its textures and sounds (assets/sounds), the
 * landscape selected by id, and the location's weather from the weather server. Made and updated on
 * the main thread; the stage is built on the GL thread once the surface is there (start()).
 */
class StageStarter(
    private val renderer: GlStageRenderer,
    private val name: String,
    /** The landscape id to show for the home location; the wallpaper names its own first. */
    private val landscapeIdOf: (LocationInfo) -> String? = { it.getLandscapeId() }
) {

    // Written on the main thread and read on the GL thread in start() and build(), hence volatile.
    @Volatile private var home: LocationInfo? = null
    @Volatile private var landscapeId: String? = null
    @Volatile private var weather: MomentWeather? = null
    // Main thread only; place, provider and station joined, as in "id/provider/station".
    private var weatherKey: String? = null
    private var weatherTask: WeatherDownloadTask? = null

    // On the GL thread
    private var surfaceReady = false
    private var location: Location? = null
    private var momentModel: MomentModel? = null
    private var selectTask: YoStageLandscapeSelectTask? = null
    private var selectedId: String? = null
    var yostage: YoStage? = null
        private set

    /** Called on the GL thread once the stage is built. */
    var onBuilt: ((YoStage) -> Unit)? = null

    init {
        update()
    }

    /**
     * GL thread, once the surface is there: builds the stage when there is a home location. On a new
     * GL context (after a pause) the stage stays; the renderer reloads its textures.
     */
    fun start() {
        surfaceReady = true
        // A second start() keeps the stage already built; with no home yet, update() builds it
        // later.
        if (yostage == null) home?.let { build(it) }
    }

    /**
     * Main thread: reads the home location again. Another place, provider or station reloads its
     * weather; another landscape id selects that landscape.
     */
    fun update() {
        val manager = Host.geti().getModel().getLocationManager()
        // With no cached home info nothing changes, not even the weather.
        val info = LocationInfoCache.get(manager.resolveId(LocationManager.HOME_ID)) ?: return
        val id = landscapeIdOf(info) ?: SkyLandscape.ID
        val key = info.getId() + "/" + manager.resolveProviderId(info.getId(), "current") + "/" + info.getStationId()
        // The weather is reloaded on its own key, whether or not the landscape changes.
        if (key != weatherKey) loadWeather(info, key)
        // Same info object (by identity) and same id: nothing is posted.
        if (info === home && id == landscapeId) return
        home = info
        landscapeId = id
        // With no thread controller nothing is posted; home and landscapeId are kept for start()
        // to build from.
        renderer.threadController?.postLambda {
            val location = location
            if (location == null) {
                // Before the surface is ready start() builds from home, so this post only covers a
                // later update.
                if (surfaceReady) build(info)
            } else {
                // The location re-selects only when another info object came.
                if (location.getInfo() !== info) location.select(info)
                select(id)
            }
        }
    }

    /** Main thread: the landscape is selected anew, though its id is the same (edited since). */
    fun reselect() {
        // Clearing the id makes update() see a change and select the landscape again.
        landscapeId = null
        update()
    }

    private fun build(info: LocationInfo) {
        val location = Location()
        location.select(info)
        this.location = location
        val momentModel = MomentModel(location, name)
        this.momentModel = momentModel
        val yostage = YoStage(momentModel, renderer, SoundManager(Platform.getContext(), "sounds"))
        this.yostage = yostage
        val stage = renderer.stage
        stage.addChild(yostage)
        yostage.setSize(stage.width.toFloat(), stage.height.toFloat())
        // Keeps the stage's size in step with later stage resizes.
        stage.sizeSignal.add { yostage.setSize(stage.width.toFloat(), stage.height.toFloat()) }
        yostage.isPlay = true
        yostage.model.apply()
        // Weather that arrived before the stage existed is applied here; later loads post it
        // themselves.
        weather?.let { location.setWeather(it) }
        // update() sets landscapeId before any build is posted or started.
        select(checkNotNull(landscapeId))
        onBuilt?.invoke(yostage)
    }

    /** One landscape load at a time; an id asked for meanwhile is selected when it ends. */
    private fun select(id: String) {
        selectedId = id
        // While a load runs only selectedId changes; its finish picks up the latest request.
        if (selectTask?.isFinished == false) return
        val task = YoStageLandscapeSelectTask(checkNotNull(yostage), id)
        selectTask = task
        // Requests made during a load collapse to the last one, which is loaded next.
        task.onFinishSignal.add { if (selectedId != id) select(checkNotNull(selectedId)) }
        task.start()
    }

    private fun loadWeather(info: LocationInfo, key: String) {
        weatherTask?.let {
            // The old task's handler goes first, so a cancelled load can never store stale
            // weather.
            it.onFinishSignal.removeAll()
            it.cancel()
        }
        // Set before the load ends, so the same key is not asked for again even if this load
        // fails.
        weatherKey = key
        val manager = Host.geti().getModel().getLocationManager()
        val request = WeatherRequest(info.getId(), "current", manager.resolveProviderId(info.getId(), "current"))
        request.setStationId(info.getStationId())
        request.clientItem = name
        val task = WeatherDownloadTask(request)
        weatherTask = task
        task.onFinishSignal.add {
            weatherTask = null
            val json = JsonUtil.findObject(task.json, "weather")
            // A failed load or one with no "weather" object keeps the previous weather.
            if (task.isSuccess && json != null) {
                val weather = readWeather(json)
                this.weather = weather
                // With no location yet the weather stays in this.weather and build() applies it.
                renderer.threadController?.postLambda { location?.setWeather(weather) }
            }
        }
        task.start()
    }

    /**
     * Main thread: stops loading; the stage and its model are disposed on the GL thread while its
     * thread controller runs, then [after] there, waited for with what their disposal posts there
     * (their sounds' release).
     */
    fun dispose(after: () -> Unit = {}) {
        weatherTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
        }
        weatherTask = null
        val done = CountDownLatch(1)
        renderer.surfaceView.queueEvent {
            yostage?.dispose()
            yostage = null
            momentModel?.dispose()
            momentModel = null
            // Queued from inside the first event, so it runs after anything the disposal queued on
            // the GL thread.
            renderer.surfaceView.queueEvent {
                after()
                done.countDown()
            }
        }
        // Waits at most one second; if the GL thread has not run the events by then, dispose()
        // returns anyway.
        done.await(1, TimeUnit.SECONDS)
    }

    companion object {
        /** The server's current weather ("weather" object) as the stage reads it. */
        fun readWeather(json: JsonObject): MomentWeather {
            val w = MomentWeather()
            val sky = JsonUtil.findObject(json, "sky")
            w.sky.clouds.value = JsonUtil.getString(sky, "clouds")
            // A missing thunderstorm flag reads as false.
            w.sky.thunderstorm.value = JsonUtil.getBoolean(sky, "thunderstorm", false)
            val precipitation = JsonUtil.findObject(sky, "precipitation")
            w.sky.precipitation.mode = JsonUtil.getString(precipitation, "mode")
            w.sky.precipitation.intensity = JsonUtil.getString(precipitation, "intensity")
            w.sky.precipitation.value = JsonUtil.getFloat(precipitation, "value")
            val wind = JsonUtil.findObject(json, "wind")
            w.wind.speed.value = JsonUtil.getFloat(JsonUtil.findObject(wind, "speed"), "value")
            w.wind.direction.value = JsonUtil.getFloat(JsonUtil.findObject(wind, "direction"), "value")
            w.visibility.meters = JsonUtil.getFloat(JsonUtil.findObject(json, "visibility"), "value")
            return w
        }
    }
}
