package lib.android.ui.view.util

import android.view.View

/** Shows the view, or takes it out of the layout (ViewUtil.setVisible as an extension). */
fun View.setVisible(visible: Boolean) = ViewUtil.setVisible(this, visible)
