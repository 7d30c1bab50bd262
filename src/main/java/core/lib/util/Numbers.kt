/*
 * Turns an int into its plain decimal text through one shared instance.
 */
package core.lib.util

/**
 * Number formatting.
 */
class Numbers {
    fun format(n: Int): String = n.toString()

    companion object {
        @JvmField
        val instance = Numbers()
    }
}
