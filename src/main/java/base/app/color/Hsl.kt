package base.app.color

/**
 * A colour as hue (0 to 360), saturation and lightness (0 to 1).
 */
class Hsl {
    var hue = 0f
    var saturation = 0f
    var lightness = 0f
}
