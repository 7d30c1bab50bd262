/*
 * Adapts an Android MotionEvent to RenderEvent. The constructor passes the masked action, the
 * primary x and y and the given timestamp up, and keeps the MotionEvent as nativeEvent. Each
 * pointer query casts nativeEvent back and forwards to the matching MotionEvent call.
 */
package k.a.graphics

import android.view.MotionEvent
import rs.lib.mp.atlas.RenderEvent

class AndroidTouchEvent(nativeEvent: MotionEvent, timestamp: Long) : RenderEvent(nativeEvent.actionMasked, nativeEvent.x, nativeEvent.y, timestamp) {
    
    init {
        this.nativeEvent = nativeEvent
    }

    override fun findPointerIndex(i: Int): Int {
        return (nativeEvent as MotionEvent).findPointerIndex(i)
    }

    override fun getActionIndex(): Int {
        return (nativeEvent as MotionEvent).actionIndex
    }

    override fun getPointerCount(): Int {
        return (nativeEvent as MotionEvent).pointerCount
    }

    override fun getPointerId(i: Int): Int {
        return (nativeEvent as MotionEvent).getPointerId(i)
    }

    override fun getPointerX(i: Int): Float {
        return (nativeEvent as MotionEvent).getX(i)
    }

    override fun getPointerY(i: Int): Float {
        return (nativeEvent as MotionEvent).getY(i)
    }
}
