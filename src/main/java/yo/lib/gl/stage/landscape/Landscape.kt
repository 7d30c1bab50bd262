package yo.lib.gl.stage.landscape

import kit.base.glthread.display.GlContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.YoStage

/**
 * A landscape on the stage: its info and the view that draws it, sized to the stage viewport.
 */
open class Landscape : GlContainer() {
    @JvmField var info: LandscapeInfo? = null
    lateinit var yostage: YoStage
        private set
    private var _view: LandscapeView? = null
    var isAttached = false
        private set
    /** A load of the landscape's content (a part's texture...) started after the landscape's own load. */
    @JvmField val onContentLoadTaskStart = EventSignal<TaskEvent>()
    /** The landscape's content started or stopped playing. */
    @JvmField val onPlayChange = EventSignal<Event>()

    /**
     * Throws when used before setView().
     */
    fun getView(): LandscapeView = _view ?: throw IllegalStateException("view is null")

    fun setView(value: LandscapeView) {
        // The previous view is taken off the container before the new one goes in.
        _view?.let { removeChild(it) }
        _view = value
        addChild(value)
        invalidate()
    }

    fun init(yostage: YoStage, info: LandscapeInfo) {
        this.yostage = yostage
        this.info = info
        // yostage and info are set before doInit(), so subclasses can use them there.
        doInit()
    }

    protected open fun doInit() {
    }

    fun setViewport(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }

    fun attach(info: LandscapeInfo?) {
        // Replaces the info given to init(); it may be null here.
        this.info = info
        isAttached = true
        // Only a view already set is attached here.
        _view?.attach()
    }

    fun detach() {
        isAttached = false
        _view?.detach()
    }

    fun contentLoadTaskStart(task: Task) = onContentLoadTaskStart.dispatch(TaskEvent(TaskEvent.START, task))

    /** Called when the stage shows this landscape. */
    open fun opened() {
    }

    override fun doContentPlay(value: Boolean) {
        _view?.isPlay = value
        // Listeners hear of the change even when there is no view.
        onPlayChange.dispatch(Event(Event.CHANGE))
    }

    override fun doLayout() {
        _view?.setSize(width, height)
    }
}
