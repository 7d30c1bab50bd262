/*
 * Specializes RenderStage for GL on Android. Its factory methods supply the font, interaction,
 * render-pass and mask helpers. Touch events go to the interaction manager, while key events go to
 * signal listeners first and then to focus handling. Each stage records itself in a static map
 * under the thread that built it, so getCurrentStage returns the calling thread's stage; dispose
 * removes that entry.
 */
package k.a.graphics

import android.view.KeyEvent
import app.core.glthread.display.StageRenderPass
import app.core.glthread.ui.GlMaskRenderer
import app.core.glthread.ui.UiFocusManager
import app.core.graphics.font.GlFont
import java.util.HashMap
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.atlas.RenderEvent
import rs.lib.mp.atlas.RenderStage
import rs.lib.mp.atlas.StageHolder
import rs.lib.mp.texture.font.FontBase
import rs.lib.mp.render.pass.RenderPass
import rs.lib.mp.render.mask.MaskRenderer

class StageBase(renderer: GlStageRenderer) : RenderStage(renderer) {
    private val thread = Thread.currentThread()

    init {
        // synchronized(StageBase) locks the companion object, the same lock the @Synchronized
        // getCurrentStage takes. A second stage built on the same thread replaces the first entry.
        synchronized(StageBase) { stagesByThread[thread] = this }
    }

    override fun createSpriteBatch(): FontBase {
        val glRenderer = getRenderer() as GlStageRenderer
        return GlFont(glRenderer)
    }

    override fun createStageHelper(): StageHolder {
        return InteractionManagerImpl(this)
    }

    override fun createRenderPass(): RenderPass {
        return StageRenderPass(this)
    }

    override fun createMaskRenderer(): MaskRenderer {
        return GlMaskRenderer(this)
    }

    override fun doDispose() {
        super.doDispose()
        synchronized(StageBase) { stagesByThread.remove(thread) }
    }

    fun dispatchEvent(rsEvent: RenderEvent, timestamp: Long) {
        val interactionManager = getHelper() as InteractionManagerImpl
        interactionManager.handleTouchEvent(rsEvent, timestamp)
    }

    fun onKeyEvent(event: KeyEvent, timestamp: Long): Boolean {
        val keyEvent = AndroidKeyEvent(event, timestamp)

        getKeyEventSignal().dispatch(keyEvent)
        // If any listener sets consumed, the result is true. Otherwise the focus manager's result
        // is returned.
        return if (keyEvent.consumed) true else {
            val focusManager = maskRenderer.focusManager as UiFocusManager
            focusManager.handleKeyEvent(keyEvent)
        }
    }

    companion object {
        private val stagesByThread = HashMap<Thread, RenderStage>()

        @Synchronized
        fun getCurrentStage(): RenderStage {
            // This throws when the calling thread built no stage, or when its stage has been
            // disposed.
            return stagesByThread[Thread.currentThread()] 
                ?: throw IllegalStateException("Required value was null.")
        }
    }
}
