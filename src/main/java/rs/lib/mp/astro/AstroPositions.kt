package rs.lib.mp.astro

/**
 * Where a body of the sky stands: elevation above the horizon and azimuth, in degrees.
 */
class AstroPosition(@JvmField val elevation: Double, @JvmField val azimuth: Double)

/**
 * Sun and moon positions at one moment and place; null until worked out.
 */
class AstroPositions {
    /**
     * Plain fields, null until assigned; readers must handle null.
     */
    @JvmField var sunPosition: AstroPosition? = null
    @JvmField var moonPosition: AstroPosition? = null
}
