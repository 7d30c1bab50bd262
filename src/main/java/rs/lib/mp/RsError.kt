package rs.lib.mp

/**
 * An error that a task finishes with: an id, a message for the user and details.
 */
open class RsError @JvmOverloads constructor(
    val id: String,
    message: String?,
    var details: String? = null
) : Throwable(message) {
    override fun toString(): String = "RsError(id=$id, message=$message, details=$details)"
}
