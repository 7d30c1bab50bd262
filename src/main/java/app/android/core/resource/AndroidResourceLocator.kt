package app.android.core.resource

import android.content.Context
import rs.lib.mp.resource.Locator

/**
 * An Android raw resource, read through the resources of the given context.
 */
class AndroidResourceLocator(val context: Context, val resourceId: Int) : Locator {
    fun context(): Context = context

    fun resourceId(): Int = resourceId

    /**
     * Prints as "res:" and the decimal id, e.g. res:42.
     */
    override fun toString(): String = "res:$resourceId"
}
