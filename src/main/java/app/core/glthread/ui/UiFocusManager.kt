package app.core.glthread.ui

import k.a.graphics.AndroidKeyEvent
import rs.lib.mp.atlas.RenderStage

/**
 * Key focus among the stage's UI objects. None of this program's display objects takes focus, so
 * keys that reach it stay unhandled.
 */
class UiFocusManager(val stage: RenderStage) {
    /**
     * Always false, so the caller keeps treating the key as unhandled.
     */
    fun handleKeyEvent(e: AndroidKeyEvent): Boolean = false
}
