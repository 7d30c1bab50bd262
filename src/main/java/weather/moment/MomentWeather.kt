package weather.moment

/**
 * The weather at a moment as the stage reads it: sky (clouds, precipitation, thunderstorm), wind and visibility.
 */
class MomentWeather {
    @JvmField val sky = Sky()
    @JvmField val wind = Wind()
    @JvmField val visibility = Visibility()

    /**
     * Copies values across; the Sky, Wind and Precipitation objects stay this instance's own.
     */
    fun assign(w: MomentWeather) {
        sky.clouds.value = w.sky.clouds.value
        sky.thunderstorm.value = w.sky.thunderstorm.value
        sky.precipitation.assign(w.sky.precipitation)
        wind.speed.value = w.wind.speed.value
        wind.direction.value = w.wind.direction.value
        wind.fallbackSpeed.value = w.wind.fallbackSpeed.value
        visibility.meters = w.visibility.meters
    }

    fun dispose() {}

    override fun toString() = "clouds=${sky.clouds.value}, precipitation=${sky.precipitation.mode}/${sky.precipitation.intensity}, " +
        "thunderstorm=${sky.thunderstorm.value}, wind=${wind.speed.value}m/s ${wind.direction.value}deg, visibility=${visibility.meters}m"

    /**
     * A mutable box: holders of the box see every later assign.
     */
    class Value<T>(var value: T)

    class Sky {
        /** Cloud phenomenon id: clear, fair, partlyCloudy, mostlyCloudy or overcast. */
        @JvmField val clouds = Value<String?>(null)
        @JvmField val precipitation = Precipitation()
        @JvmField val thunderstorm = Value(false)

        /** 0 for a clear sky, 1 for overcast. */
        fun getCloudCover(): Float = CLOUD_COVER[clouds.value] ?: 0f

        val cloudiness: Float
            get() = getCloudCover()

        /**
         * Cloudy from mostlyCloudy (0.7) up; partlyCloudy (0.4) is not.
         */
        fun isCloudy() = getCloudCover() >= 0.5f
    }

    class Wind {
        /** m/s; NaN when unknown. */
        @JvmField val speed = Value(Float.NaN)
        /** Degrees the wind blows from. */
        @JvmField val direction = Value(Float.NaN)
        @JvmField val fallbackSpeed = Value(Float.NaN)
    }

    class Visibility {
        var meters = Float.NaN
    }

    companion object {
        private val CLOUD_COVER = mapOf("clear" to 0f, "fair" to 0.15f, "partlyCloudy" to 0.4f, "mostlyCloudy" to 0.7f, "overcast" to 1f)
    }
}

/**
 * Precipitation: its mode (rain, snow, hail; null for none), intensity id and amount in mm/h.
 */
class Precipitation {
    @JvmField var mode: String? = null
    @JvmField var intensity: String? = null
    var value = Float.NaN

    /**
     * NaN value means no amount was given, even when a mode is set.
     */
    val isSet: Boolean
        get() = !value.isNaN()

    /**
     * Active by mode alone; the amount is not checked.
     */
    fun isActive() = mode != null

    fun isRaining() = mode == "rain"

    /** Drop density of the intensity, 0..1. */
    fun getDensity(): Float = PrecipitationIntensity.intensities[intensity]?.density ?: 0f

    fun assign(p: Precipitation) {
        mode = p.mode
        intensity = p.intensity
        value = p.value
    }
}

/**
 * The precipitation intensities by id, with the rain sheet's density and alpha factor for each.
 */
object PrecipitationIntensity {
    class Intensity(@JvmField val density: Float, @JvmField val alphaFactor: Float)

    /**
     * Keyed by Precipitation.intensity; density and alphaFactor both rise, and heavy has 1 for
     * each.
     */
    @JvmField
    val intensities = hashMapOf("light" to Intensity(0.3f, 0.6f), "regular" to Intensity(0.6f, 0.8f), "heavy" to Intensity(1f, 1f))
}
