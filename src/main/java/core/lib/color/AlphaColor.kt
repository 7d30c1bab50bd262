package core.lib.color

/**
 * A 0xRRGGBB colour with a separate alpha, 0 to 1.
 */
class AlphaColor @JvmOverloads constructor(@JvmField var color: Int = 0, @JvmField var alpha: Float = 0f)
