package app.util

/**
 * Whether two texts are the same, ignoring case.
 */
fun String.isSameText(other: String): Boolean = equals(other, ignoreCase = true)
