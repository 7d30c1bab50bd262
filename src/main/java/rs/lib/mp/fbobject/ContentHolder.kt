package rs.lib.mp.fbobject

/**
 * Holds a loaded object.
 */
interface ContentHolder {
    /**
     * Callers cast the content to the type their factory built.
     */
    fun getContent(): Any?
}
