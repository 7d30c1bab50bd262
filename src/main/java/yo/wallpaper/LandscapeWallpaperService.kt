/*
 * Live wallpaper service whose engines each run an OpenGL ES 2 stage. An engine creates a
 * GLWallpaperStage renderer and a StageStarter, which picks the wallpaper's own landscape setting
 * when set, else the landscape id of what it passes in. Visibility, pause, resume and touches are
 * forwarded, with stage work queued onto the GL thread.
 */
package yo.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.view.MotionEvent
import android.view.SurfaceHolder
import k.a.glthread.GLWallpaperService
import k.a.glthread.GLWallpaperStage
import k.a.graphics.AndroidTouchEvent
import k.a.graphics.StageBase
import rs.lib.AppLog
import yo.lib.gl.stage.StageStarter
import yo.wallpaper.settings.WallpaperSettings

/**
 * The live wallpaper: the landscape stage of the wallpaper's landscape, else the home location's,
 * built as the main screen builds it.
 */
class LandscapeWallpaperService : GLWallpaperService() {
    override fun onCreateEngine(): Engine = LandscapeEngine()

    inner class LandscapeEngine : GLWallpaperEngine() {
        lateinit var renderer: GLWallpaperStage
            private set
        lateinit var starter: StageStarter
            private set

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setTouchEventsEnabled(true)
            setEglContextClientVersion(2)
            renderer = GLWallpaperStage(this, "wallpaper")
            starter = StageStarter(renderer, "wallpaper") { WallpaperSettings.getLandscapeId() ?: it.getLandscapeId() }
            // Starting waits for the created signal, so the stage is not built before the renderer
            // exists.
            renderer.createdSignal.add { starter.start() }
            setRenderer(renderer)
            setPreserveEglContextOnPause(AppLog.isPreserveEglContextOnPause)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) starter.update()
        }

        override fun onSurfacePaused() {
            // Play state is changed on the GL thread, and only when the starter has a stage.
            queueEvent { starter.yostage?.isPlay = false }
        }

        override fun onSurfaceResumed() {
            queueEvent { starter.yostage?.isPlay = true }
        }

        override fun onTouchEvent(e: MotionEvent) {
            val timestamp = System.currentTimeMillis()
            // The platform may reuse the MotionEvent after onTouchEvent returns, so a copy is
            // taken with obtain() and recycled once the queued dispatch on the GL thread has used
            // it.
            val event = AndroidTouchEvent(MotionEvent.obtain(e), timestamp)
            queueEvent {
                (renderer.stage as? StageBase)?.dispatchEvent(event, timestamp)
                (event.nativeEvent as MotionEvent).recycle()
            }
        }

        override fun onDestroy() {
            // Renderer disposal is passed as the callback of the starter's dispose.
            starter.dispose { renderer.dispose() }
            super.onDestroy()
        }
    }

    companion object {
        /** Opens the system's live-wallpaper chooser on this wallpaper. */
        fun openChooser(activity: Activity) {
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(activity, LandscapeWallpaperService::class.java))
            activity.startActivity(intent)
        }
    }
}
