package rs.lib.mp.fbobject

import java.nio.ByteBuffer

/**
 * Builds a resource from its FlatBuffers bytes.
 */
fun interface MpResourceFactory<T> {
    /**
     * The atlas object reads bb in place, so bb must not be changed afterward.
     */
    fun create(bb: ByteBuffer): T
}
