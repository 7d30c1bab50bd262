package yo.lib.gl.stage.landscape

import rs.lib.AppLog
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.RenderStage
import rs.lib.mp.task.Task
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * A piece of a landscape view (sky, flag...): the view keeps it, adds its preload task to the
 * landscape's load, starts it (its display object goes into [parent]), attaches, detaches and
 * disposes it, and hands it the stage model changes while attached.
 */
open class LandscapePart @JvmOverloads constructor(@JvmField val name: String, @JvmField val descTag: String? = null) {
    lateinit var view: LandscapeView
        internal set
    /** Where the display object goes on start; null for the view itself. */
    @JvmField var parent: DisplayObjectContainer? = null
    var dob: DisplayObject? = null
        private set
    var isStarted = false
        private set
    var isAttached = false
        private set
    private var distance = Float.NaN
    /** Where the part stands, in the landscape's vector units. */
    @JvmField var vectorY = 0f
    var parallaxDistance = Float.NaN

    fun getLandscape(): Landscape = view.landscape
    fun getYostage(): YoStage = view.landscape.yostage
    fun getStage(): RenderStage? = getYostage().stage
    fun getStageModel(): YoStageModel = getYostage().model
    fun getContentContainer(): DisplayObjectContainer = dob as DisplayObjectContainer
    /**
     * Vector units scale with the screen density.
     */
    fun getVectorScale(): Float = AppLog.density
    fun getDistance() = distance
    fun setDistance(value: Float) {
        distance = value
    }

    fun createPreloadTask(): Task? = doCreatePreloadTask()

    fun start() {
        // Set before the index is found, so this part counts itself among the started parts.
        isStarted = true
        doStart()
        val dob = doCreateDob()
        // A display object with no name of its own takes the part's name.
        if (dob.name == null) dob.name = name
        this.dob = dob
        val parent = parent ?: view
        // Parts stack in the order they were added, the sky first, behind what the view holds
        val index = view.parts.filter { it.isStarted && (it.parent ?: view) === parent }.indexOf(this)
        // Capped at the child count, since the parent may hold fewer children than the index.
        parent.addChildAt(dob, minOf(index, parent.children.size))
    }

    fun attach() {
        isAttached = true
        doAttach()
    }

    fun detach() {
        isAttached = false
        doDetach()
    }

    fun dispose() {
        doDispose()
        // The display object may already be disposed, for example with its parent.
        dob?.let { if (!it.isDisposed) it.dispose() }
        dob = null
    }

    fun stageModelChange(delta: YoStageModelDelta) = doStageModelChange(delta)

    fun specialEvent(event: String): Boolean = doSpecialEvent(event)

    fun reflectParallax() = doReflectParallax()

    protected open fun doStart() {}
    protected open fun doCreateDob(): DisplayObject = DisplayObjectContainer()
    protected open fun doCreatePreloadTask(): Task? = null
    protected open fun doAttach() {}
    protected open fun doDetach() {}
    protected open fun doDispose() {}
    protected open fun doStageModelChange(delta: YoStageModelDelta) {}
    protected open fun doSpecialEvent(event: String): Boolean = false
    protected open fun doReflectParallax() {}
}
