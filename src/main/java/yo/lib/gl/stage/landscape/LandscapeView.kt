package yo.lib.gl.stage.landscape

import k.a.graphics.TextureSprite
import kit.base.glthread.display.GlContainer
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.PointF
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.LoadTaskGroup
import rs.lib.mp.task.Task
import yo.lib.gl.effects.water.real.OceanSoundController
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.cover.PrecipiBox
import yo.lib.gl.stage.landscape.photo.PhotoLand
import yo.lib.gl.stage.model.YoStageModel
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

    /** The sky's model, kept once the sky has started (past the sky's disposal, for what leaves after it). */
    val skyModel: SkyModel by lazy { skyPart.skyView.model }
    val stageModel: YoStageModel
        get() = landscape.yostage.model
    /** The view's scale at its depth; views that know it set it. */
    var pixelsPerMeter = 1f
    /** The land picture, in whose pixels the view manifest's horizon and water are given; null until loaded. */
    open val land: PhotoLand? get() = null
    val info: LandscapeViewInfo
        get() = checkNotNull(landscape.info).getDefaultView()
    val yostage: YoStage
        get() = landscape.yostage
    /** The horizon's y on the stage. */
    val globalHorizonLevel: Float
        get() = land?.localToGlobal(PointF(0f, info.manifest.horizonLevel.toFloat()))?.y ?: height

    init {
        // The sky is added first, so it stacks behind every other part.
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
        // Later calls get the same task.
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
        // precipiBox is set only once the parts have started, so it marks them started.
        if (precipiBox != null) {
            attachParts()
            return
        }
        val task = requestPreloadTask()
        // Already loaded: the parts start now, and startParts() attaches them since isAttached is
        // set.
        if (task.isFinished) {
            startParts()
            return
        }
        // Skipped when the view was disposed or the parts were already started while waiting.
        task.onFinishSignal.once { if (!isDisposed && precipiBox == null) startParts() }
        // A task already running or started elsewhere is not started again.
        if (!task.isStarted) task.start()
    }

    fun detach() {
        // Parts were attached only once started; before that detach() only clears the flag.
        if (isAttached && precipiBox != null) {
            landscape.yostage.model.onChange.remove(onStageModelChange)
            parts.forEach { it.detach() }
        }
        isAttached = false
    }

    fun specialEvent(event: String): Boolean = parts.any { it.specialEvent(event) }

    private fun startParts() {
        parts.forEach { it.start() }
        // Water needs a loaded land with some width.
        land?.takeIf { it.width > 0 }?.let { addWater(it) }
        val box = PrecipiBox(landscape.yostage)
        box.name = "precipi"
        // Added after the parts' display objects, so precipitation draws over them.
        addChild(box)
        precipiBox = box
        // Catches the new rain and snow boxes up with the current play state.
        doContentPlay(isContentPlay)
        invalidate()
        // An attach() that came during loading attaches the parts now.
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
        // Layout waits until the parts have started; the sky's model needs the sky view.
        if (precipiBox == null) return
        skyModel.setSize(width, height)
        precipiBox?.setSize(width, height)
    }

    override fun doBeforeChildrenDispose() {
        // Detached first, so the stage model listener is removed before the parts go.
        detach()
        parts.forEach { it.dispose() }
        parts.clear()
        // No longer counts as started.
        precipiBox = null
        super.doBeforeChildrenDispose()
    }

    /**
     * The share of a shiner's disc (global centre [x], [y] and radius [r]) standing above the horizon:
     * 1 when clear of it, 0 once set.
     */
    fun findShinerOcclusion(x: Float, y: Float, r: Float): Float =
        ((globalHorizonLevel - y + r) / (2 * r)).coerceIn(0f, 1f)

    /**
     * Where the view manifest has water, the loaded land gets the water layer as the parts start (it
     * reads the sky): it reflects this view (drawn first into a screen texture), follows the sky and
     * the wind, ripples where touched, and ocean water sounds while the landscape plays.
     */
    private fun addWater(land: PhotoLand) {
        val water = info.manifest.water ?: return
        val screen = TextureSprite()
        // The screen texture draws this view, which the water then reflects.
        screen.overlayChild = this
        land.addChild(screen)
        val layer = WaterLayer(this)
        layer.screenTextureObject = screen
        layer.setSize(land.width.toFloat(), land.height.toFloat())
        if (water.type == WaterManifest.Type.OCEAN) {
            // Ocean sound only when the stage has a sound manager.
            stageModel.soundManager?.let { layer.soundController = OceanSoundController(it) }
        }
        land.addChild(layer)
        layer.loadGeoWavesAnimationData("assets://water/geo_waves")
        layer.loadRippleNormalmap("assets://water/normals")
    }

    fun setParallaxRotation(x: Float, y: Float) {
        parallaxRotation.x = x
        parallaxRotation.y = y
        invalidate()
    }

    open fun assignTransform(t: LandscapeTransform) {
        // A copy is kept, so later changes to t do not move the view.
        transform = LandscapeTransform(t)
        invalidate()
    }

    /** Moves to [t]; a view with no transform animation takes it at once. */
    open fun animateTransform(t: LandscapeTransform, speed: Float) {
        assignTransform(t)
    }
}
