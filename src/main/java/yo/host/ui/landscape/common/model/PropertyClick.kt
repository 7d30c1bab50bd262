package yo.host.ui.landscape.common.model

import android.os.Bundle

/**
 * A request from a view model to open the screen [id], with its extras.
 */
class PropertyClick @JvmOverloads constructor(@JvmField val id: Int, @JvmField val extras: Bundle? = null)
