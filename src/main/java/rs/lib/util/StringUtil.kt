package rs.lib.util

/**
 * Null-safe string equality: two nulls are equal.
 */
object StringUtil {
    /**
     * Kotlin == on String? is null-safe and compares content, not identity.
     */
    @JvmStatic fun isEqual(a: String?, b: String?): Boolean = a == b
    @JvmStatic fun areEqual(a: String?, b: String?): Boolean = a == b
    @JvmStatic fun equal(a: String?, b: String?): Boolean = a == b
    @JvmStatic fun notEqual(a: String?, b: String?): Boolean = a != b
}
