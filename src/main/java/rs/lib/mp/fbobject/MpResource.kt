package rs.lib.mp.fbobject

/**
 * A loaded resource that holds the object read from its bytes.
 */
open class MpResource(private val content: Any?) : ContentHolder {
    /**
     * Always the object it was built with.
     */
    override fun getContent(): Any? = content
}
