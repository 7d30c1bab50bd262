package rs.lib.mp.util

/**
 * Short printable ids for objects in log lines.
 */
object ObjectIds {
    /**
     * Hex with no padding or sign: 255 gives "ff", -1 gives "ffffffff".
     */
    @JvmStatic fun format(id: Int): String = Integer.toHexString(id)
}
