package k.a.graphics

import android.view.KeyEvent
import rs.lib.mp.event.Event

/**
 * A key of the Android view, delivered on the GL thread; set consumed to stop it.
 */
class AndroidKeyEvent(val nativeEvent: KeyEvent, val timestamp: Long) : Event("key") {
    /**
     * JvmField, so Java code sets it directly; it starts false.
     */
    @JvmField
    var consumed = false
}
