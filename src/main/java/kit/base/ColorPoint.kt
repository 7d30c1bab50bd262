package kit.base

/**
 * A 0xRRGGBB colour placed at x, a control point of a colour interpolator.
 */
class ColorPoint(@JvmField val x: Float, @JvmField val color: Int)
