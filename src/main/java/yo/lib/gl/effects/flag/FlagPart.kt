/*
 * Draws a country flag on a pole as a landscape part, loading the flag image for the current
 * location's country as a texture. doCreatePreloadTask resolves the country code and stores the
 * load task in flagTextureTask. doAttach requires that task, so preload must come first. When a
 * load succeeds, its finish listener records the country and adds the pole and flag if the part is
 * attached. A location switch to another country starts a new load, and weather or light changes
 * refresh wind and color through update().
 */
package yo.lib.gl.effects.flag

import rs.lib.AppLog
import app.texture.BaseTexture
import rs.lib.graphics.VectorStock
import rs.lib.gl.effect.Flag
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.TextureLoadTask
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.task.TimeoutTask
import rs.lib.util.StringUtil
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.util.AppdataBaseTexture
import yo.lib.mp.model.location.LocationDelta

@Suppress("LeakingThis")
class FlagPart(id: String, distance: Float) : LandscapePart(id) {
    var flag: Flag? = null
        private set
    /**
     * Set at preload and otherwise only when a load succeeds. A failed load leaves the previous
     * code, so a later switch to that same country tries the load again.
     */
    private var flagCountryCode: String? = null
    private var flagTextureTask: TextureLoadTask? = null
    private var riseController: FlagRiseController? = null
    @JvmField
    var vectorTopY = 0f
    @JvmField
    var vectorHeight = 40f
    var vectorStockWidth = 2.5f
    var stockColor = 0xAAAAAA
    /**
     * Amount of white tint put into this part's display-object transform before the distance
     * transform is combined in.
     */
    var pastelAlpha = 0.25f
    private val ct = ColorTransformUtil.createIdentity()
    private val onLocationChange: EventListener<Event>
    /**
     * Both values are in vector units times getVectorScale(), truncated to Int. With vectorY 100,
     * vectorTopY 0 and scale 2, bottomY is 200 and topY is 0.
     */
    val bottomY: Int
        get() {
            val vectorScale = getVectorScale()
            return (this.vectorY * vectorScale).toInt()
        }
    val topY: Int
        get() {
            val vectorScale = getVectorScale()
            return (this.vectorTopY * vectorScale).toInt()
        }

    init {
        setDistance(distance)
        onLocationChange = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val event = e as DeltaEvent
                val delta = event.delta as LocationDelta
                // Only a switched location is handled, and no reload happens when the country code
                // equals flagCountryCode.
                if (!delta.switched) {
                    return
                }
                val countryCode = findCurrentCountryCode()
                if (!StringUtil.isEqual(flagCountryCode, countryCode)) {
                    loadFlag(countryCode)
                }
            }
        }
    }

    private fun addFlag(texture: BaseTexture) {
        val contentContainer = getContentContainer()
        val vectorScale = getVectorScale()
        val stock = VectorStock()
        // The pole is positioned relative to bottomY. With bottomY 200 and topY 0, it sits at y
        // -200 with height 200, so it ends at y 0.
        stock.setY(topY.toFloat() - bottomY)
        stock.setSize(vectorStockWidth * vectorScale, bottomY.toFloat() - topY)
        stock.setColor(stockColor)
        contentContainer.addChild(stock)

        val iconH = (vectorHeight * vectorScale).toInt()
        // The width keeps the texture's aspect ratio. vectorHeight 40 at scale 2 gives an iconH of
        // 80, and a 256x128 texture then gives an iconW of 160.
        val iconW = (iconH * texture.getWidth() / texture.getHeight().toFloat()).toInt()
        val windSpeed = getStageModel().getWindSpeed2d()


        val flag = Flag(texture)
        flag.setY(topY.toFloat() - bottomY)
        flag.setSize(iconW, iconH)
        flag.setWindSpeed(windSpeed)
        contentContainer.addChild(flag)
        this.flag = flag
        update()
        // The rise animation runs only for a live moment and when haveFun() is true. Otherwise
        // the flag simply appears in place.
        if (getStageModel().moment.isLive() && getStageModel().haveFun()) {
            val riseController = FlagRiseController(this)
            riseController.start()
            this.riseController = riseController
        }
    }

    private fun createDownloadTask(countryCode: String, texture: AppdataBaseTexture): TextureLoadTask {
        val loadTask = checkNotNull(texture.getLoadTaskBuilder()).create()
        loadTask.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                getLandscape().contentLoadTaskStart(loadTask)
            }
        })
        // Runs for a single finish. A failed load changes nothing and leaves any current flag in
        // place. On success, an existing flag is removed before the new one is added. A detached
        // part only stores the code, and doAttach later adds the flag from the task's texture.
        loadTask.onFinishSignal.once(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                if (!loadTask.isSuccess()) {
                    return
                }
                val baseTexture = loadTask.texture as BaseTexture
                if (flag != null) {
                    removeFlag()
                }
                flagCountryCode = countryCode
                if (isAttached) {
                    addFlag(baseTexture)
                }
            }
        })
        return loadTask
    }

    private fun createFlagTexture(countryCode: String): AppdataBaseTexture {
        val path = "flag/" + "256" + "/" + countryCode + ".png"
        return AppdataBaseTexture(checkNotNull(getStage()), path)
    }

    private fun findCurrentCountryCode(): String {
        val location = checkNotNull(getStageModel().location.getInfo())
        return location.getCountryCode().lowercase()
    }

    private fun loadFlag(countryCode: String) {
        // Any earlier load is cancelled, and flagTextureTask then holds the new task, which
        // doAttach and doDispose use.
        flagTextureTask?.cancel()
        val texture = createFlagTexture(countryCode)
        val loadTask = createDownloadTask(countryCode, texture)
        loadTask.start()
        flagTextureTask = loadTask
    }

    /**
     * Throws when there is no flag, so callers check flag first. removeChildren clears the pole
     * along with the flag.
     */
    private fun removeFlag() {
        if (flag == null) {
            throw IllegalStateException("myFlag is null")
        }
        val riseController: FlagRiseController? = riseController
        if (riseController != null) {
            riseController.dispose()
            this.riseController = null
        }
        val contentContainer = getContentContainer()
        contentContainer.removeChildren()
        flag = null
    }

    private fun update() {
        val windSpeed = getStageModel().getWindSpeed2d()
        val f = checkNotNull(flag)
        var dob: DisplayObject = checkNotNull(this.dob)
        f.setWindSpeed(windSpeed)
        // This local ct is the display object's transform and shadows the ct field, which
        // findColorTransform fills for the part's distance. The tint goes into the local
        // transform, the two are combined into it, and applyColorTransform applies the result.
        var ct = dob.requestColorTransform()
        ColorTransformUtil.tint(ct, 0xffffff, pastelAlpha)
        getStageModel().findColorTransform(this.ct, getDistance())
        ColorTransformUtil.multiply(ct, this.ct, ct)
        dob.applyColorTransform()
    }

    override fun doAttach() {
        AppLog.log("doAttach(), this=" + this)
        val loadTask: TextureLoadTask = checkNotNull(flagTextureTask)
        // The flag is added only when the load has finished with no error; a load still running
        // adds it from its finish listener.
        if (loadTask.isSuccess()) {
            addFlag(loadTask.texture as BaseTexture)
        }
        getStageModel().location.onChange.add(onLocationChange)
    }

    override fun doCreatePreloadTask(): Task {
        AppLog.log("doCreatePreloadTask(), this=" + this)
        var countryCode = findCurrentCountryCode()
        // Test and demo modes load the us flag whatever the location is.
        if (AppLog.testMode) {
            countryCode = "us"
        } else if (AppLog.demoMode) {
            countryCode = "us"
        }
        flagCountryCode = countryCode
        val texture = createFlagTexture(countryCode)
        val loadTask = createDownloadTask(countryCode, texture)
        flagTextureTask = loadTask

        val preloadTask = TimeoutTask(500, loadTask)
        // Preload ends once the 500 timeout passes instead of waiting for the texture. doAttach
        // then adds the flag only if the load has already succeeded.
        preloadTask.setFinishOnTimeout(true)

        return preloadTask
    }

    override fun doDetach() {
        AppLog.log("doDetach(), this=" + this)
        getStageModel().location.onChange.remove(onLocationChange)
        if (flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        AppLog.log("doDispose(), this=" + this)
        flagTextureTask?.let {
            it.cancel()
            flagTextureTask = null
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // update() requires a flag, so changes that arrive before a flag exists are ignored.
        // addFlag calls update() itself.
        if (flag == null) {
            return
        }
        if ((delta.all || delta.weather || delta.light) == false) {
            return
        }
        update()
    }
}
