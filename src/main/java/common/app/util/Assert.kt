package common.app.util

/**
 * Checks a condition the code relies on; a failed check throws IllegalStateException with the message.
 */
object Assert {
    @JvmStatic
    fun check(value: Boolean, message: String) {
        check(value) { message }
    }
}
