package yo.lib.gl.stage.sky.model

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
        delta.all = stageDelta.all
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    init {
        stageModel.onChange.add(onStageModelChange)
    }

    fun dispose() {
        stageModel.onChange.remove(onStageModelChange)
        onChange.clear()
    }

    companion object {
        /** Colour of the overcast sheet at the horizon under white light. */
        @JvmField var BOTTOM_OVERCAST_COLOR = 0xc3cfd9
    }
}
