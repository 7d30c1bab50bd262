/*
 * Backs a map of weather stations near a location and the current weather of the one the user
 * picks. loadStations() downloads the station list from YoServer, parses and de-duplicates it, and
 * posts it to stationsLiveData. Station clicks set selectedStationId and notify the host through
 * the registered listeners. The weather panel asks for the selected station's weather, which comes
 * from a WeatherDownloadTask and is posted to weatherLiveData. onViewCreated() must run before any
 * call that reads the location arguments, and premium stations go through a license check before
 * they open.
 */
package yo.host.ui.weather.map

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import rs.lib.AppLog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.astro.AstroCalculator
import rs.lib.mp.error.ErrorInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.createListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.locale.Translator
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtil
import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.livedata.ResultLiveData
import yo.host.ui.landscape.repository.Resource
import yo.host.ui.weather.currentsettings.ProviderInfo
import yo.host.ui.weather.currentsettings.WeatherStation
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.model.location.LocationInfo as LocationData
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationInfoCache as LocationRegistry
import yo.lib.mp.model.location.StationLocation
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.CurrentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetHelper

/**
 * Keeps selection, download tasks and host callbacks as mutable state, so its methods are meant to
 * be called from the thread that drives the LiveData and tasks.
 */
class StationsMapViewModel : ViewModel() {

    fun setSelectionChangeListener(listener: (hasSelection: Boolean) -> Unit) {
        selectionChangeListener = listener
    }

    fun setStationOpenListener(listener: (Bundle) -> Unit) {
        stationOpenListener= listener
    }

    fun setLicenseRequiredListener(listener: () -> Unit) {
        licenseRequiredListener = listener
    }

    fun setStationSelectedListener(listener: (WeatherStation, Boolean) -> Unit) {
        stationSelectedListener = listener
    }

    fun setErrorListener(listener: (ErrorInfo) -> Unit) {
        errorListener = listener
    }

    /**
     * When a station is selected, clears that selection and returns true; otherwise returns false.
     */
    fun hasSelection(): Boolean {
        if (getSelectedStation() != null) {
            clearSelection()
            return true
        }
        return false
    }

    /**
     * Resolves the stored id against the current list, so a selection whose station is absent from
     * the latest list, or a list not loaded yet, gives null.
     */
    fun getSelectedStation(): WeatherStation? {
        val stationId = selectedStationId
        val list = stationsLiveData.value?.getData()
        if (stationId != null && list != null) {
            return list.firstOrNull { it.getId() == stationId }
        }

        return null
    }

    fun getWeatherLiveData(): LiveData<Resource<ProviderInfo>> = weatherLiveData
    fun getStationsLiveData(): LiveData<Resource<List<WeatherStation>>> = stationsLiveData

    fun isNight(): Boolean {
        val locationInfo = getLocationInfo()
        val millis = TimeUtil.now()
        return isNightAt(millis, locationInfo)
    }

    /**
     * Night means the sun is below the horizon at that location and moment. dayNightCalc is shared
     * state, so its time must be set before the sun position is read.
     */
    fun isNightAt(millis: Long, locationInfo: LocationData): Boolean {
        dayNightCalc.setTime(millis)
        return dayNightCalc.getSunPosition(locationInfo.getEarthPosition()).elevation < 0
    }

    override fun onCleared() {
        // Drops every callback so the view model keeps no reference to its caller after it is
        // cleared, and cancels the downloads still running, so they no longer hold it.
        cancelLoad()
        stationsLoadTask?.onFinishSignal?.removeAll()
        stationsLoadTask?.cancel()
        stationsLoadTask = null
        errorListener = null

        selectionChangeListener = null
        stationSelectedListener = null
        licenseRequiredListener = null
        stationOpenListener = null
    }

    /**
     * Must be called before loadStations(), isNight() or any weather load, because args is
     * lateinit and those read the location id and coordinates from it.
     */
    fun onViewCreated(args: Bundle) {
        this.args = args
    }

    fun clearSelectionState() {
        clearSelection()
    }

    /**
     * Posts a loading state at once, and the real result arrives later through
     * onStationsDownloaded().
     */
    fun loadStations() {
        val urlString = buildStationsUrl(getExtraLat(), getExtraLong())
        val task = JsonDownloadTask(urlString)
        task.setManual(true)
        task.onFinishSignal.add(createListener<Event> { onStationsDownloaded() })
        stationsLiveData.value = Resource.loading()
        task.start()
        stationsLoadTask = task
    }

    /**
     * A premium station needs an unlimited license. Without one, its id is kept so
     * onLicenseChanged() can open it once the license becomes unlimited.
     */
    fun selectStation(station: WeatherStation) {
        val host = Host.geti()
        val licenseUnlimited = host.getModel().getLicenseManager().isUnlimited()
        if (station.isPremium() && !licenseUnlimited) {
            pendingLicenseStationId = station.getId()
            licenseRequiredListener?.invoke()
        }
        else {
            stationOpenListener?.invoke(makeStationArgs(station.getId()))
        }
    }

    /**
     * The "station_id" key is what the opened station screen receives through stationOpenListener.
     */
    private fun makeStationArgs(stationId: String): Bundle {
        val args = Bundle()
        args.putString("station_id", stationId)
        return args
    }

    /**
     * onLicenseUpdated() only runs while a premium station is waiting and the license state
     * differs from wasUnlimited. The pending id is cleared last because onLicenseUpdated() reads
     * it to find the station to open.
     */
    fun onLicenseChanged() {
        val host = Host.geti()
        val nowUnlimited = host.getModel().getLicenseManager().isUnlimited()

        val pendingId = pendingLicenseStationId
        if (pendingId != null && nowUnlimited != wasUnlimited) {
            onLicenseUpdated(nowUnlimited)
        } else {
            val host = Host.geti()

            wasUnlimited = host.getModel().getLicenseManager().isUnlimited()
        }
        this.pendingLicenseStationId = null
    }

    /**
     * Does nothing until a station list has loaded. An id missing from the loaded list fails
     * checkNotNull and throws.
     */
    fun onStationClick(stationId: String) {
        AppLog.info("StationsMapViewModel", "onStationClick: ${stationId}")
        val previousStationId = selectedStationId
        val list = stationsLiveData.value?.getData() ?: return
        val item = checkNotNull(list.firstOrNull { it.getId() == stationId })

        // The previous station is deselected before the new one is marked, so listeners see at
        // most one selected station at a time.
        if (previousStationId != null) {
            val station = list.firstOrNull { it.getId() == previousStationId }
            if (station != null) {
                stationSelectedListener?.invoke(station, false)
            }
        }
        selectedStationId = stationId

        stationSelectedListener?.invoke(item, true)
        selectionChangeListener?.invoke(true)

    }

    /**
     * Chooses in order: a cached result for the station is posted directly, a download already
     * running only re-posts loading, and otherwise a new download starts. With no selection
     * nothing is posted.
     */
    fun refreshSelectedWeather() {
        val station = getSelectedStation()
        if (station != null) {
            val weather = weatherCache[station.getId()]
            if (weather != null) {
                weatherLiveData.value = Resource.success(weather)
                return
            }

            if (weatherLoadTask != null) {
                weatherLiveData.value = Resource.loading()
                return
            }

            loadWeather(station)
        }
    }

    /**
     * Notifies the listeners before dropping the id, because getSelectedStation() needs the id to
     * find the station to report.
     */
    private fun clearSelection() {
        val station = getSelectedStation()
        if (station != null) {
            stationSelectedListener?.invoke(station, false)
            selectionChangeListener?.invoke(false)
            selectedStationId = null
        }
    }

    /**
     * forceUpdate and the explicit station id ask for fresh current weather from that station and
     * provider, rather than whatever the location's default source gives.
     */
    private fun loadWeather(station: WeatherStation) {
        AppLog.debug("StationsMapViewModel", "loadWeather: item=${station}")

        val stationId = station.getId()

        val providerId = station.getProviderId()
        val request = WeatherRequest(getLocationId(), "current", providerId)
        request.setProviderId(providerId)
        request.clientItem = "stationsList"
        request.forceUpdate = true
        request.setStationId(stationId)

        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(weatherDownloadListener)
        weatherLoadTask = task
        task.start()
    }

    /**
     * Removing the listeners before cancelling keeps a cancelled task from reaching
     * onWeatherDownloaded().
     */
    fun cancelLoad() {
        val task = weatherLoadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            weatherLoadTask = null
        }
    }

    private val weatherDownloadListener = createListener<Event> { event: Event ->
        val task = (event as TaskEvent).getTask() as WeatherDownloadTask
        onWeatherDownloaded(task)
    }

    private fun onWeatherDownloaded(task: WeatherDownloadTask) {
        AppLog.info("StationsMapViewModel", "handleLoadTaskFinish: ${task.getRequest().getSummary()}")
        // A null weatherLoadTask means the load was cancelled, so a late result is dropped instead
        // of overwriting the panel.
        if (weatherLoadTask == null) {
            return
        }
        weatherLoadTask = null

        if (!task.isSuccess()) {
            weatherLiveData.value = Resource.error(null)
            return
        }

        // A response without a "weather" object still yields a ProviderInfo, through the fallback
        // in createWeatherDisplay().
        val json = checkNotNull(task.json).jsonObject

        val weatherJson = JsonUtil.findObject(json, "weather")
        val weather = createWeatherDisplay(weatherJson)
        weatherLiveData.value = Resource.success(weather)
    }

    /**
     * Starts from no temperature and the unsupported icon, so a missing weather object shows only
     * that icon. currentWeather is reused for each parse and overwritten by readJson. Icon ids are
     * offset by the widget resource offset, for example icon 5 with offset 100 gives 105.
     */
    private fun createWeatherDisplay(weatherJson: JsonObject?): ProviderInfo {
        val result = ProviderInfo()
        val iconOffset = WidgetHelper.getIconResourceOffset()
        result.temperature = null
        result.iconId = WeatherIcon.UNSUPPORTED + iconOffset

        if (weatherJson != null) {
            currentWeather.readJson(weatherJson)
            // The third parameter keeps its default value
            result.temperature = WeatherUtil.formatTemperature(currentWeather, false)
            val icon = iconPicker.pickForDayTime(currentWeather, isNight())
            result.iconId = iconOffset + icon
            if (currentWeather.updateTime.value == 0L) {
                AppLog.error("StationsListActivity, updateTime is null")
            }
        }
        return result
    }

    private val iconPicker: WeatherIconPicker = WeatherIconPicker()

    private fun getLocationInfo(): LocationData {
        val locationId = getLocationId()
        return LocationRegistry.findInfo(locationId)
    }

    private fun getLocationId(): String {
        val bundle = args
        // A missing location id throws, so callers depend on args having been built by
        // makeLocationArgs().
        val locationId = bundle.getString("location_id") ?: throw Error("Location id null")
        return locationId
    }

    private fun getExtraLat(): Double {
        val bundle = args
        return bundle.getDouble("extra_lat")
    }

    private fun getExtraLong(): Double {
        val bundle = args
        return bundle.getDouble("extra_long")
    }

    /**
     * Opens the pending station only when the license became unlimited and the station is still in
     * the loaded list. A change to limited opens nothing.
     */
    private fun onLicenseUpdated(nowUnlimited: Boolean) {
        AppLog.info("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=${nowUnlimited}")
        if (nowUnlimited) {
            val list = stationsLiveData.value?.getData() ?: return
            val item = list.firstOrNull { it.getId() == pendingLicenseStationId }
            val listener = stationOpenListener
            if (item != null && listener != null) {
                listener(makeStationArgs(item.getId()))
            }
        }
    }

    /**
     * Keyed by station id.
     */
    private val weatherCache = HashMap<String, ProviderInfo>()
    private var weatherLoadTask: WeatherDownloadTask? = null

    /**
     * Parses the finished station list. Every failure path posts an error Resource.
     */
    private fun onStationsDownloaded() {
        val task = stationsLoadTask
        // A null stationsLoadTask means no request is outstanding, and the result is ignored.
        if (task == null) return
        if (!task.isSuccess()) {
            stationsLiveData.value = Resource.error(Translator.translate("Error"))
            return
        }
        val json = checkNotNull(task.json).jsonObject
        val loaded = HashSet<String>()

        // A single station may come as an object instead of an array
        val stations: JsonArray? = when (val it = JsonUtil.findElement(json, "station")) {
            is JsonArray -> it
            null -> null
            else -> JsonArray(ArrayList<JsonElement>().apply { add(it.jsonObject) })
        }

        if (stations == null) {
            stationsLiveData.value = Resource.error(Translator.translate("Error"))
            return
        }

        val result = ArrayList<WeatherStation>()
        // Duplicate ids are skipped, and a missing id counts as "", so only the first station
        // without an id is kept. Stations whose location StationLocation.fromJson cannot build are
        // dropped. For example, entries [A, A, B without location] give [A].
        for (i in 0 until stations.size) {
            val e = stations[i] as JsonObject
            var id = JsonUtil.getString(e, "id")
            if (id == null) {
                id = ""
            }
            if (loaded.contains(id)) continue
            loaded.add(id)
            val item = parseStation(e)
            val location = StationLocation.fromJson(e)
            if (location != null) {
                item.setLocation(location)
                result.add(item)
            }

        }
        stationsLiveData.value = Resource.success(result)
        // Cleared only on success. After an error the finished task stays in stationsLoadTask.
        stationsLoadTask = null
    }

    private val dayNightCalc = AstroCalculator()
    private var weatherLiveData = ResultLiveData<Resource<ProviderInfo>>()
    private var selectedStationId: String? = null
    private val stationsLiveData = ResultLiveData<Resource<List<WeatherStation>>>()
    private var selectionChangeListener: ((hasSelection: Boolean) -> Unit)? = null
    private var licenseRequiredListener: (() -> Unit)? = null
    private var stationSelectedListener: ((WeatherStation, selected: Boolean) -> Unit)? = null
    private var stationOpenListener: ((Bundle) -> Unit)? = null
    private var stationsLoadTask: JsonDownloadTask? = null
    private var errorListener: ((ErrorInfo) -> Unit)? = null

    private lateinit var args: Bundle
    private var wasUnlimited = false
    private var pendingLicenseStationId: String? = null

    private val currentWeather = CurrentWeather()

    companion object {
        @JvmStatic
        fun buildStationsUrl(latitude: Double, longitude: Double): String {
            var url = YoServer.getServerUrl()
            val sb = StringBuilder(url)
            sb.append("?request=station_list")
            sb.append("&lat=" + LocationManager.formatCoordinate(latitude))
            sb.append("&lon=" + LocationManager.formatCoordinate(longitude))
            sb.append("&output=json&format=2")
            sb.append("&cid=" + YoServer.getClientId())

            val params = YoServer.params
            for (name in params.keys()) {
                val value = params.get(name)
                if (value != null) {
                    sb.append("&")
                    sb.append(name)
                    sb.append("=")
                    sb.append(value)
                } else {
                    sb.append("&" + name)
                }
            }

            url = sb.toString()
            return url

        }

        @JvmStatic
        fun makeLocationArgs(latitude: Double, longitude: Double, locationId: String): Bundle {
            val args = Bundle()
            args.putDouble("extra_lat", latitude)
            args.putDouble("extra_long", longitude)
            args.putString("location_id", locationId)
            return args
        }

        @JvmStatic
        fun parseStation(e: JsonObject): WeatherStation {
            var id = JsonUtil.getString(e, "id")
            if (id == null) id = ""
            var name = JsonUtil.getString(e, "name")
            if (name == null) name = ""
            var type = JsonUtil.getString(e, "type")
            if (type == null) type = ""
            val distance = JsonUtil.getFloat(e, "distance")

            val remote = type == "pws" || type == "madis"

            val provider = JsonUtil.getString(e, "provider")

            val latitude = JsonUtil.getDouble(e, "latitude")
            val longitude = JsonUtil.getDouble(e, "longitude")

            name = StationLocation.formatName(name)
            val resId = pickIconRes(remote)
            val result = WeatherStation(id, name, provider ?: "metar")
            val defaultName = StationLocation.formatId(id)
            if (name != defaultName) {
                result.setSubtitle(defaultName)
            }
            result.setCode(defaultName)
            result.setIconId(resId)
            result.setDistance(distance)
            result.setLatitude(latitude)
            result.setLongitude(longitude)
            result.setPremium(JsonUtil.getBoolean(e, "premium", false))
            return result
        }

        fun pickIconRes(remote: Boolean): Int {
            return if (remote) R.drawable.ic_baseline_settings_input_antenna_24 else R.drawable.ic_airport_24px
        }
    }
}
