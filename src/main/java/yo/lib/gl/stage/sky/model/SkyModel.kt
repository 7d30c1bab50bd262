package yo.lib.gl.stage.sky.model

import kit.base.color.gradient.GradientStop
import rs.lib.mp.astro.AstroPosition
import rs.lib.mp.atlas.PointF
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * The sky of a stage: it follows the stage model and tells its views what changed.
 */
class SkyModel(@JvmField val stageModel: YoStageModel) {
    @JvmField val onChange = EventSignal<DeltaEvent>()
    @JvmField var useHackScreenGap = true

    private val onStageModelChange = EventListener<DeltaEvent> { e ->
        val stageDelta = e!!.data as YoStageModelDelta
        val delta = SkyModelDelta()
        // Location and size stay false; only setSize reports size.
        delta.all = stageDelta.all
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    /** The sky's place and size in its landscape view, and the scale it is drawn at. */
    var x = 0f
        private set
    var y = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var scale = 1f
        private set
    val sunDiameter: Float
        get() = height * 0.08f
    val moonDiameter: Float
        get() = height * 0.06f
    /** The sun's light, as the stage light model has it by sun elevation. */
    val sunColor: Int
        get() = stageModel.light.getSunLightColor()

    init {
        stageModel.onChange.add(onStageModelChange)
    }

    fun setSize(width: Float, height: Float) {
        // An unchanged size dispatches nothing.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        onChange.dispatch(DeltaEvent(Event.CHANGE, SkyModelDelta().also { it.size = true }))
    }

    fun isCloudsVisible() = stageModel.weather.sky.getCloudCover() > 0f

    /** Zenith to horizon: the air colour by sun elevation, greyed by cloud cover. */
    fun getGradient(): ArrayList<GradientStop> {
        val sun = stageModel.astro.positions.sunPosition
        // With no sun position, the colour at -90 degrees is used.
        var horizon = AIR_COLOR.get(sun?.elevation?.toFloat() ?: -90f) as Int
        // With no sun, cloud cover is ignored.
        val cover = if (sun == null) 0f else stageModel.weather.sky.getCloudCover()
        // Moves the horizon toward the overcast colour tinted by the sheet's light, as far as the
        // cover: 0.5 goes halfway.
        if (cover > 0) horizon = ColorUtils.mix(horizon, ColorUtils.multiply(BOTTOM_OVERCAST_COLOR, stageModel.light.getOvercastSheetLightColor()), cover)
        // Clear sky: the zenith is the horizon at 55% brightness; full cover: the zenith equals
        // the horizon.
        val zenith = ColorUtils.mix(ColorUtils.applyBrightness(horizon, 0.55f), horizon, cover)
        // Stops run 0 (zenith) to 255 (horizon); the stop at 160 is 60% of the way to the horizon
        // colour.
        return arrayListOf(stop(zenith, 0f), stop(ColorUtils.mix(zenith, horizon, 0.6f), 160f), stop(horizon, 255f))
    }

    fun getSunPointInsideStage(p: PointF): PointF = findPoint(stageModel.astro.positions.sunPosition, p)

    fun getMoonPointInsideStage(p: PointF): PointF = findPoint(stageModel.astro.positions.moonPosition, p)

    /** Azimuth across the width around the view direction, elevation up from the bottom edge, 60 degrees to the height. */
    private fun findPoint(position: AstroPosition?, p: PointF): PointF {
        // Pixels per degree: a 600-high sky gives 10.
        val degree = height / 60f
        // Maps to -180..180 around the view: azimuth 10 with view direction 350 gives (200 % 360)
        // - 180 = 20 degrees right.
        val azimuth = ((position?.azimuth ?: 0.0).toFloat() - stageModel.viewDirection + 540f) % 360f - 180f
        p.x = x + width / 2 + azimuth * degree
        // Elevation 0 sits on the bottom edge, 30 at half the height; no position puts the point
        // far below.
        p.y = y + height - (position?.elevation ?: -90.0).toFloat() * degree
        return p
    }

    private fun stop(color: Int, position: Float) = GradientStop().also {
        it.color = color
        it.position = position
    }

    fun dispose() {
        // Detaches from the stage model and drops all listeners; the model sends nothing after
        // this.
        stageModel.onChange.remove(onStageModelChange)
        onChange.clear()
    }

    companion object {
        private val AIR_COLOR = SunLevelToAirColorInterpolator()

        /** Colour of the overcast sheet at the horizon under white light. */
        @JvmField var BOTTOM_OVERCAST_COLOR = 0xc3cfd9
    }
}
