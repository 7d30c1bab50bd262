package rs.lib.mp.texture.font

/**
 * A text style of the stage.
 */
class FontDescriptor
