package yo.lib.gl.stage.landscape

import kit.base.glthread.display.GlContainer
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.PointF
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.LoadTaskGroup
import rs.lib.mp.task.Task
import yo.lib.gl.stage.cover.PrecipiBox
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.stage.sky.model.SkyModel

/**
 * What a landscape draws; it follows the parallax rotation and, where it has a picture to pan, a
 * transform (scale and pan).
 *
 * It keeps its parts, the sky first: their preload tasks (and the stage's shared textures) go into
 * the landscape's load; once loaded they start, with the precipitation over them, and they attach
 * and detach with the landscape.
 */
open class LandscapeView(val landscape: Landscape) : GlContainer() {
    @JvmField var defaultTransform: LandscapeTransform? = null
    var transform: LandscapeTransform? = null
        private set
    val parallaxRotation = PointF(0f, 0f)
    open val isOwnParallaxAnimation: Boolean get() = false
    open val isReadyToTransform: Boolean get() = transform != null
    val parts = ArrayList<LandscapePart>()
    val skyPart = ClassicSkyPart("sky")
    var precipiBox: PrecipiBox? = null
        private set
    private var preloadTask: Task? = null
    private var isAttached = false
    private val onStageModelChange = EventListener<DeltaEvent> { e ->
        val delta = e!!.data as YoStageModelDelta
        parts.forEach { it.stageModelChange(delta) }
    }

    val skyModel: SkyModel
        get() = skyPart.skyView.model

    init {
        addPart(skyPart)
    }

    @JvmOverloads
    fun addPart(part: LandscapePart, parent: DisplayObjectContainer? = null) {
        part.view = this
        part.parent = parent
        parts.add(part)
    }

    /** The stage's textures and the parts' preload tasks, made once. */
    fun requestPreloadTask(): Task {
        preloadTask?.let { return it }
        val group = LoadTaskGroup()
        group.setName("LandscapeView preload")
        group.add(landscape.yostage.textureController.requestLoadTask())
        parts.forEach { part -> part.createPreloadTask()?.let { group.add(it) } }
        preloadTask = group
        return group
    }

    fun attach() {
        isAttached = true
        if (precipiBox != null) {
            attachParts()
            return
        }
        val task = requestPreloadTask()
        if (task.isFinished) {
            startParts()
            return
        }
        task.onFinishSignal.once { if (!isDisposed && precipiBox == null) startParts() }
        if (!task.isStarted) task.start()
    }

    fun detach() {
        if (isAttached && precipiBox != null) {
            landscape.yostage.model.onChange.remove(onStageModelChange)
            parts.forEach { it.detach() }
        }
        isAttached = false
    }

    fun specialEvent(event: String): Boolean = parts.any { it.specialEvent(event) }

    private fun startParts() {
        parts.forEach { it.start() }
        val box = PrecipiBox(landscape.yostage)
        box.name = "precipi"
        addChild(box)
        precipiBox = box
        doContentPlay(isContentPlay)
        invalidate()
        if (isAttached) attachParts()
    }

    private fun attachParts() {
        parts.forEach { it.attach() }
        landscape.yostage.model.onChange.add(onStageModelChange)
    }

    override fun doContentPlay(value: Boolean) {
        precipiBox?.let {
            it.rainBox.isPlay = value
            it.snowBox.isPlay = value
        }
    }

    override fun doLayout() {
        if (precipiBox == null) return
        skyModel.setSize(width, height)
        precipiBox?.setSize(width, height)
    }

    override fun doBeforeChildrenDispose() {
        detach()
        parts.forEach { it.dispose() }
        parts.clear()
        precipiBox = null
        super.doBeforeChildrenDispose()
    }

    fun setParallaxRotation(x: Float, y: Float) {
        parallaxRotation.x = x
        parallaxRotation.y = y
        invalidate()
    }

    open fun assignTransform(t: LandscapeTransform) {
        transform = LandscapeTransform(t)
        invalidate()
    }

    /** Moves to [t]; a view with no transform animation takes it at once. */
    open fun animateTransform(t: LandscapeTransform, speed: Float) {
        assignTransform(t)
    }
}
