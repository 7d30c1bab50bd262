package kit.base.color.gradient

/**
 * A stop of a vertical gradient: a 0xRRGGBB colour at position 0 (top) to 255 (bottom).
 */
class GradientStop {
    @JvmField var color = 0
    /**
     * 0 is the top and 255 the bottom, not 0 to 1.
     */
    @JvmField var position = 0f
}
