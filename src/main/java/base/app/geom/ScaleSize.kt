package base.app.geom

/** A size in whole pixels that an image is scaled to. */
class ScaleSize(val width: Int, val height: Int)
