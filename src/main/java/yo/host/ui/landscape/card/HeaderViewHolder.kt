/*
 * Fills a RecyclerView header by rebuilding its content on every bind. The item view is emptied,
 * and one of two header layouts is inflated into it, chosen by orientation; the listener is then
 * handed the result. The portrait layout is used whenever the device is portrait-only or has a
 * forced portrait layout, whatever the current configuration says.
 */
package yo.host.ui.landscape.card

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import rs.lib.AppLog
import app.device.DeviceUtils
import rs.lib.mp.ContextHolder

import yo.app.R

class HeaderViewHolder(itemView: View, private var listener: HeaderBoundListener?) : RecyclerView.ViewHolder(itemView) {
    private val context = ContextHolder.getContext()

    private fun isPortraitOrientation(): Boolean {
        if (DeviceUtils.isPortraitOnly || DeviceUtils.isPortraitLayoutForced) return true

        val orientation = context.resources.configuration.orientation
        return orientation == Configuration.ORIENTATION_PORTRAIT
    }


    fun bind() {
        AppLog.debug("HeaderViewHolder", "bind")
        val list = itemView as ViewGroup
        // Emptying the container first keeps repeated binds from stacking header copies.
        list.removeAllViews()
        val isPortrait = isPortraitOrientation()
        val layout = if (isPortrait) R.layout.landscape_card_header_layout else R.layout.landscape_card_header_layout_land
        // With attachToRoot true, inflate returns the parent list, so the listener receives the
        // container that holds the header.
        val view = LayoutInflater.from(list.context).inflate(layout, list, true)
        listener?.onHeaderViewReady(view)
    }

    fun setListener(b: HeaderBoundListener?) {
        this.listener = b
    }

    interface HeaderBoundListener {
        fun onHeaderViewReady(view: View)
    }
}
