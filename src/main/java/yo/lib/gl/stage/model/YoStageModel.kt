/*
 * Holds a stage's model state on top of a MomentModel and groups its changes into a single
 * YoStageModelDelta. Setters and moment-model events call requestDelta, which reuses any pending
 * delta and asks validateAction to run. The validate task then detaches the delta and dispatches
 * it once through onChange. The thunder, light and air submodels each get this model and are
 * refreshed in a fixed order when the moment model changes. findColorTransform combines their
 * light and air-cover colours into an eight-float colour transform.
 */
package yo.lib.gl.stage.model

import rs.lib.AppLog
import base.app.color.ColorModelConverter
import base.app.color.Hsl
import rs.lib.mp.Task
import rs.lib.mp.audio.SoundManager
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadJob
import rs.lib.mp.time.Moment
import rs.lib.mp.time.Ticker
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentAstro
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import weather.moment.MomentWeather

class YoStageModel(@JvmField val momentModel: MomentModel, @JvmField val soundManager: SoundManager?) {
    private var isPlay = false
    private var screenTopY = 0f
    @JvmField val onChange = EventSignal<DeltaEvent>()
    private val onPlayChange = EventSignal<DeltaEvent>()
    @JvmField var medMaskPercent = 0f

    @JvmField var appRole = 0

    @JvmField var clipDir = "clip"
    @JvmField val thunder = ThunderModel(this)
    @JvmField val light = LightModel(this)
    @JvmField val air = AirModel(this)

    @JvmField val moment: Moment = momentModel.moment
    @JvmField var name: String? = null
    /**
     * Pending change set, or null when nothing is queued. It is created lazily by requestDelta and
     * cleared by validate just before dispatch.
     */
    private var delta: YoStageModelDelta? = null
    @JvmField val ticker30 = Ticker()
    /**
     * Scratch HSL reused by findColorTransform instead of allocating on each call, so each call
     * overwrites the values left by the previous one.
     */
    private var tempHsl = Hsl()

    @JvmField var debugModel = YoStageDebugModel()
    private var isFun = true
    private var isAnimatePhotoLandscapes = true
    var viewDirection = DEFAULT_VIEW_ANGLE
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Only a real change marks the whole delta. computeWindSpeedSign depends on
            // viewDirection, so the wind sign can flip.
            requestDelta().all = true
        }
    private val validate = object : Task {
        override fun run() {
            // Reached when the job runs with nothing queued: a warning is logged and nothing is
            // dispatched.
            if (delta == null) {
                AppLog.warn("YoStageModel.validate(), delta is null")
                return
            }
            val delta = checkNotNull(delta)
            delta.model = this@YoStageModel
            // The pending delta is cleared before dispatch, so a listener that calls requestDelta
            // during onChange starts a fresh delta rather than changing the one being delivered.
            this@YoStageModel.delta = null
            val event = DeltaEvent(Event.obtain(), delta)
            onChange.dispatch(event)
        }
    }
    private val validateAction: ThreadJob = ThreadJob(validate, "YoStageModel.validate()")
    private val onMomentModelChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            onMomentModelChange(value as DeltaEvent)
        }
    }

    /**
     * Writes eight floats: light RGB scaled by the uncovered fraction, then alpha, then air-cover
     * RGB scaled by cover alpha. A lightning flash forces white light, and MATERIAL_LIGHT keeps
     * white light. Other materials use the ambient light, multiplied by reflectionColor unless it
     * is white, with snow materials adjusted in HSL.
     */
    @JvmOverloads
    fun findColorTransform(colorTransform: FloatArray, distance: Float, material: String? = LightModel.MATERIAL_GROUND, reflectionColor: Int = 0xffffff) {
        val clouds = weather.sky.getCloudCover()
        var haveLightning = thunder.isFlash()
        val cover = air.findDistanceAirCover(distance)
        val light: Int
        val cover2: Int
        if (haveLightning) {
            val lightningAlpha = thunder.findFlashCoverAlpha()
            // Cover is ARGB with alpha in the top byte. During a flash its RGB is blended with
            // white using its own alpha, and its alpha is raised to at least the flash alpha.
            var alpha = (cover shr 24 and 0xff) / 255f
            var rgb = cover and 0xffffff
            rgb = ColorUtils.blend(0xffffff, alpha, rgb)
            alpha = Math.max(alpha, lightningAlpha)
            cover2 = ColorUtils.withAlpha(rgb, alpha)
            light = 0xffffff
        } else if (LightModel.MATERIAL_LIGHT == material) {
            cover2 = cover
            light = 0xffffff
        } else {
            var color = if (reflectionColor == 0xffffff) this.light.ambientLightColor else ColorUtils.multiply(reflectionColor, this.light.ambientLightColor)
            if (LightModel.MATERIAL_AIR_SNOW == material) {
                val ratio = LightModel.AIR_SNOW_REFLECTION_RATIO
                val hsl = ColorModelConverter.colorToHsl(color, tempHsl)
                tempHsl = hsl
                // Lightness is scaled by the ratio and capped at 1, then saturation is zeroed,
                // which yields a grey.
                hsl.setLightness(Math.min(1f, hsl.lightness * ratio))
                tempHsl.setSaturation(0f)
                color = ColorModelConverter.hslToColor(tempHsl)
            } else if (LightModel.MATERIAL_SNOW == material) {
                val hsl = ColorModelConverter.colorToHsl(color, tempHsl)
                tempHsl = hsl
                hsl.setLightness(Math.min(1f, hsl.lightness * LightModel.DEFAULT_SNOW_REFLECTION_RATIO))
                // The brightened colour is mixed with the unbrightened one, weighted by the sky's
                // cloud cover.
                color = ColorUtils.mix(ColorModelConverter.hslToColor(tempHsl), color, clouds)
            }
            light = color
            cover2 = cover
        }
        fillVectorWithLightAndCover(colorTransform, light, cover2)
    }

    /**
     * Returns 1 or -1 depending on the wind direction relative to the view direction.
     */
    private fun computeWindSpeedSign(): Float {
        // Example with view 180: wind 90 gives -90, then (270 % 360) - 180 = 90, so the sign is 1.
        // Wind 270 gives 90, normalised to -90, so the sign is -1. Zero counts as positive.
        var dir = weather.wind.direction.value - viewDirection
        dir = (dir + 360) % 360 - 180
        return if (dir >= 0) 1f else -1f
    }

    val astro: MomentAstro
        get() = momentModel.astro
    val day: MomentDay
        get() = momentModel.day
    val location: Location
        get() = momentModel.location
    val weather: MomentWeather
        get() = momentModel.weather

    /**
     * Wind speed signed by the wind direction relative to the view direction.
     */
    fun getWindSpeed2d(): Float {
        var result = weather.wind.speed.value

        // fallback
        if (result.isNaN()) {
            result = weather.wind.fallbackSpeed.value
        }
        // If both readings are NaN the speed is treated as calm.
        if (result.isNaN()) {
            result = 0f
        }
        val sign = computeWindSpeedSign()
        if (sign.isNaN()) {
            AppLog.warn("wind sign instanceof missing")
            return result
        }
        return result * sign
    }

    fun isPlay() = isPlay
    fun getScreenTopY() = screenTopY
    fun getOnPlayChange() = onPlayChange
    fun haveFun() = isFun
    var uin: Long

    private fun onMomentModelChange(event: DeltaEvent) {
        // Until the location has a current place, the incoming delta is dropped rather than
        // queued.
        if (momentModel.location.currentPlace == null) {
            return
        }
        // Thunder and mist colour are refreshed before light and air handle the change, the same
        // order onThunderChange uses.
        thunder.onMomentModelChange(null)
        light.invalidateOvercastSheetLight()
        air.updateMistColor()
        light.onMomentModelChange()
        air.onMomentModelChange()
        val d = event.data as MomentModelDelta
        val delta = requestDelta()
        if (d.all) {
            delta.all = true
        }
        // The all flag is OR-ed into the pending delta, while weather and day overwrite whatever
        // an earlier change left there.
        delta.momentModelDelta = d
        delta.weather = d.weather
        delta.day = d.day
    }

    fun apply() {
        // Starts the moment model and the job that delivers queued deltas, including the one
        // queued in init.
        momentModel.start()
        validateAction.start()
    }

    fun dispose() {
        // Unregisters first so the moment model queues no further changes. It then disposes the
        // submodels, cancels any pending validate and stops the ticker.
        momentModel.dispatcher.removeListener(onMomentModelChange)
        thunder.dispose()
        air.dispose()
        light.dispose()
        validateAction.cancel()
        ticker30.dispose()
    }

    /**
     * Use this to update dependent params after thunder changed.
     */
    fun onThunderChange() {
        air.updateMistColor()
        light.onThunderChange()
        air.onThunderChange()
    }

    /**
     * Calls made before validate runs share one delta, which is delivered as a single onChange
     * event. Each call requests the job again.
     */
    fun requestDelta(): YoStageModelDelta {
        var delta = delta
        if (delta == null) {
            delta = YoStageModelDelta()
            this.delta = delta
        }
        validateAction.request()
        return delta
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) {
            return
        }
        isPlay = value
        // onPlayChange carries no event data, and ticker30 is enabled exactly while playing.
        onPlayChange.dispatch(null)
        ticker30.isEnabled = value
        thunder.setPlay(value)
    }

    fun setScreenTopY(value: Float) {
        if (screenTopY == value) {
            return
        }
        screenTopY = value
        requestDelta().all = true
    }

    fun setFun(value: Boolean) {
        if (isFun == value) return
        isFun = value
        requestDelta().all = true
    }

    fun setAnimatePhotoLandscapes(value: Boolean) {
        if (isAnimatePhotoLandscapes == value) return
        isAnimatePhotoLandscapes = value
        val delta = requestDelta()
        // Unlike the other setters, this marks only the animatePhotoLandscapes flag and not the
        // whole delta.
        delta.animatePhotoLandscapes = true
    }

    fun toAnimatePhotoLanscapes(): Boolean {
        return isAnimatePhotoLandscapes
    }

    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    companion object {
        /**
         * Example: cover alpha 128 with alpha 1 gives ca 0.5. White light then yields 255 * 0.5 /
         * 256 ≈ 0.498 per channel, and a white cover yields 255 * 0.5 / 255 = 0.5. v[7] is always
         * 0.
         */
        private fun fillVectorWithLightAndCover(v: FloatArray, light: Int, cover: Int, alpha: Float = 1f) {
            val ca = (cover shr 24 and 0xff) / 256f * alpha
            var t = (1 - ca) * alpha / 256

            // light
            v[0] = (light shr 16 and 0xff) * t

            v[1] = (light shr 8 and 0xff) * t

            v[2] = (light and 0xff) * t

            v[3] = alpha / 1

            // cover color
            t = ca / 255

            // cover color
            v[4] = (cover shr 16 and 0xff) * t

            v[5] = (cover shr 8 and 0xff) * t

            v[6] = (cover and 0xff) * t

            v[7] = 0f
        }
        /**
         * Counter shared by all instances; each init increments it and copies the result into uin.
         */
        private var ourUin: Long = 0

        var DEFAULT_VIEW_ANGLE = 180f
        var MOON_LIGHT_COLOR = 0xdbd8a2
    }

    init {
        ourUin++
        uin = ourUin
        // This runs after every property above is initialised, which the listener needs because it
        // uses thunder, light, air and delta.
        momentModel.dispatcher.addListener(onMomentModelChange)

        // apply the current moment state right away
        val e = MomentModelDelta()
        // Setting all to true forces a full delta even though no event came from the moment model.
        e.all = true
        onMomentModelChange(DeltaEvent(Event.obtain(), e))
    }
}
