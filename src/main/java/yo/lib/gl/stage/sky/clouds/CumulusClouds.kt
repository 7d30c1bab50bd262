package yo.lib.gl.stage.sky.clouds

import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.Sprite
import yo.lib.gl.stage.sky.ClassicSky
import kotlin.random.Random

/**
 * The cumulus clouds: as many as the cloud cover asks (up to [MAX_COUNT]), over the upper sky,
 * drifting with the wind and lit by the light model's cloud colour.
 */
class CumulusClouds(val sky: ClassicSky) : DisplayObjectContainer() {
    private var amelieController: AmelieController? = null

    init {
        name = "cumulus"
    }

    /**
     * Made on first use, then one per clouds.
     */
    fun getAmelieController(): AmelieController = amelieController ?: AmelieController(this).also { amelieController = it }

    fun update() {
        val model = sky.model.stageModel
        // Cover 0.35 gives round(3.5) = 4 clouds.
        val count = Math.round(model.weather.sky.getCloudCover() * MAX_COUNT)
        // Takes the newest clouds off first.
        while (children.size > count) getChildAt(children.size - 1).dispose()
        while (children.size < count) spawn(Random.nextFloat() * sky.model.width)
        // Until the astro data is ready, clouds keep their current colour.
        if (!model.momentModel.isAstroReady()) return
        val color = model.light.getCloudsLightColor()
        children.forEach { (it as Sprite).color = color }
    }

    fun spawn(x: Float) {
        val cloud = Sprite(sky.atlas.getRegion("cloud"))
        cloud.name = "cloud"
        // Each cloud is a sixth of the sky wide; half the vertical scale flattens it.
        cloud.scaleX = sky.model.width / 6f / cloud.width
        cloud.scaleY = cloud.scaleX / 2
        // Within the upper half of the sky.
        cloud.setPosition(x, Random.nextFloat() * sky.model.height * 0.5f)
        addChild(cloud)
    }

    /** Moves the clouds with the wind over [dt] ms, around the sky's width. */
    fun drift(dt: Float) {
        val width = sky.model.width
        // With speed 5 and a 33 ms tick, dx is 0.33 px.
        val dx = sky.model.stageModel.getWindSpeed2d() * dt * 0.002f
        // The double modulo wraps negative moves too: x -3 in a width of 100 becomes 97.
        children.forEach { it.x = ((it.x + dx) % width + width) % width }
    }

    companion object {
        const val MAX_COUNT = 10
    }
}
