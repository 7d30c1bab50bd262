package yo.lib.gl.stage.sky

import kit.base.glthread.display.GlContainer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.sky.model.SkyModel

/**
 * Handles sky model change events
 * Delegates delta changes to subclasses via the doSkyChange() virtual method
 */
open class SkyPartBox(protected var sky: Sky) : GlContainer() {
    val skyModel: SkyModel
        get() = sky.model

    val stageModel: YoStageModel
        get() = skyModel.stageModel

    protected fun layoutExpandChildren() {
        for (child in children) {
            if (child is GlContainer) {
                // Only container children are stretched to this box's full size.
                child.setBounds(0f, 0f, width, height)
            }
        }
    }

    // Listens to the sky model only while the content is visible
    override var isContentVisible: Boolean = false
        get() = super.isContentVisible
        protected set(b) {
            // Returning early on an unchanged value keeps the listener from being added twice or
            // removed when it was never added.
            if (field == b) return

            super.isContentVisible = b

            field = b
            // The listener is attached only while visible, so hidden boxes receive no sky deltas.
            if (b) skyModel.onChange.add(onSkyModelChange) else skyModel.onChange.remove(onSkyModelChange)
        }

    private val onSkyModelChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            // The cast fails if the event arrives as null.
            doSkyChange(e as DeltaEvent)
        }
    }

    protected open fun doSkyChange(e: DeltaEvent) {
    }
}
