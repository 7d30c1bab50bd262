package rs.lib.mp.gl.camera

/**
 * A camera that a renderer may be given.
 */
class CameraHolder
