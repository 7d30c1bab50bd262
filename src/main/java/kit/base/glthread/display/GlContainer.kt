package kit.base.glthread.display

import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.RectF

/**
 * Container with a size: a size change or invalidate() lays it out and validates it before the next
 * frame. Its content is visible while it is on a stage and visible, and plays while also set to
 * play; it may clip to its bounds.
 */
open class GlContainer : DisplayObjectContainer() {
    private var w = 0f
    private var h = 0f
    /**
     * Setting one dimension goes through setSize and keeps the other.
     */
    var width: Float
        get() = w
        set(value) = setSize(value, h)
    var height: Float
        get() = h
        set(value) = setSize(w, value)
    private var isInvalid = true
    private var clipToBounds = false

    open var isContentVisible = false
        protected set(value) {
            // An unchanged value returns early, so the hooks run only on a real change.
            if (field == value) return
            field = value
            doContentVisible(value)
            // Play depends on visibility, so it is worked out again after the content hook.
            updateContentPlay()
        }

    var isPlay = false
        set(value) {
            field = value
            updateContentPlay()
        }

    var isContentPlay = false
        private set

    open fun setSize(width: Float, height: Float) {
        // The same size does nothing: no clip update and no new layout.
        if (w == width && h == height) return
        w = width
        h = height
        // The clip follows the new size.
        if (clipToBounds) setClipRect(RectF(0f, 0f, width, height))
        invalidate()
    }

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        setX(x)
        setY(y)
        setSize(width, height)
    }

    fun setScale(value: Float) {
        scaleX = value
        scaleY = value
    }

    fun setClipToBounds(value: Boolean) {
        clipToBounds = value
        setClipRect(if (value) RectF(0f, 0f, width, height) else null)
    }

    fun invalidate() {
        isInvalid = true
    }

    /**
     * Lays out and validates now if invalid.
     */
    fun validate() {
        if (!isInvalid) return
        // Cleared before the hooks, so an invalidate from inside doLayout or doValidate holds
        // until the next pass.
        isInvalid = false
        doLayout()
        doValidate()
    }

    fun apply() = validate()

    override fun updateTransform() {
        // Layout is applied before the frame's transform is worked out.
        validate()
        super.updateTransform()
    }

    override fun setVisible(value: Boolean) {
        super.setVisible(value)
        // Content counts as visible only while the container is on a stage.
        isContentVisible = stage != null && value
    }

    override fun doStageAdded() {
        isContentVisible = isVisible
    }

    override fun doStageRemoved() {
        isContentVisible = false
    }

    // Content stops before disposal, while subclasses still hold what they listen to
    override fun doBeforeChildrenDispose() {
        isContentVisible = false
    }

    private fun updateContentPlay() {
        // Plays only while it is both set to play and content-visible.
        val value = isPlay && isContentVisible
        if (isContentPlay == value) return
        isContentPlay = value
        doContentPlay(value)
    }

    protected open fun doLayout() {
    }

    protected open fun doValidate() {
    }

    protected open fun doContentVisible(value: Boolean) {
    }

    protected open fun doContentPlay(value: Boolean) {
    }
}
