package lib.core.graphics

/**
 * A width and height; NaN when not set.
 */
class Size {
    /**
     * NaN never equals anything, itself included, so test for unset with isNaN, not ==.
     */
    var width = Float.NaN
    var height = Float.NaN
}
