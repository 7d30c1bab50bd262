package rs.lib.mp

/**
 * A range of floats from min to max.
 */
class Range(@JvmField var min: Float, @JvmField var max: Float)
