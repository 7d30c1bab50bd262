package k.a.graphics

import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.PointF
import rs.lib.mp.atlas.RenderEvent
import rs.lib.mp.atlas.StageHolder

/**
 * Takes touches to the stage: the topmost visible interactive object whose hit area holds the
 * point is the target, and the touch goes to it and then up its parents until one handles it.
 */
class InteractionManagerImpl(stage: StageBase) : StageHolder(stage) {
    private val point = PointF()

    fun handleTouchEvent(e: RenderEvent, timestamp: Long) {
        // Without a hit, the stage itself is the target.
        val target = hitTest(stage, e.x, e.y) ?: stage
        e.target = target
        var dob: DisplayObject? = target
        // Goes up the parents; non-interactive ones are skipped without stopping the walk.
        while (dob != null && !e.handled) {
            if (dob.isInteractive) dob.doMotion(e)
            dob = dob.parent
        }
    }

    private fun hitTest(dob: DisplayObject, x: Float, y: Float): DisplayObject? {
        // An invisible object hides its whole subtree from hits.
        if (!dob.isWorldVisible) return null
        if (dob is DisplayObjectContainer) {
            val children = dob.children
            // The last child is tested first because it is drawn on top.
            for (i in children.indices.reversed()) {
                hitTest(children[i], x, y)?.let { return it }
            }
        }
        val hitRect = dob.hitRect ?: return null
        // The shared point is converted in place, so no object is allocated per test.
        point.set(x, y)
        dob.globalToLocal(point, point)
        return if (dob.isInteractive && hitRect.containsPoint(point.x, point.y)) dob else null
    }
}
