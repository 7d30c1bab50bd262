/*
 * Each call reads the current display metrics from the app context: index 0 is width, 1 height.
 */
package base.app

import base.app.util.DisplayUtil
import rs.lib.mp.ContextHolder

/**
 * The device screen's size in pixels.
 */
object ScreenInfo {
    @JvmStatic
    fun getWidth() = DisplayUtil.getDisplaySize(ContextHolder.getContext())[0]

    @JvmStatic
    fun getHeight() = DisplayUtil.getDisplaySize(ContextHolder.getContext())[1]
}
