package rs.lib.mp.error

/**
 * An error to show to the user.
 */
class ErrorInfo(val message: String?)
