package yo.app

/**
 * Receives the answer to a permission request: one grant result per permission, empty when the
 * request was interrupted.
 */
interface PermissionCallback {
    /**
     * The type allows null as well as empty; check before reading.
     */
    fun onResult(grantResults: IntArray?)
}
