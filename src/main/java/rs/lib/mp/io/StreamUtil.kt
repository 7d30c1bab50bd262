/*
 * Reads a whole stream into bytes or UTF-8 text, and writes text to a stream as UTF-8 bytes. None
 * of these calls closes the stream.
 */
package rs.lib.mp.io

import java.io.InputStream
import java.io.OutputStream

/**
 * Whole-stream reads and writes, text in UTF-8.
 */
object StreamUtil {
    @JvmStatic fun readBytes(stream: InputStream): ByteArray = stream.readBytes()

    @JvmStatic fun readString(stream: InputStream): String = String(stream.readBytes(), Charsets.UTF_8)

    @JvmStatic
    fun writeString(stream: OutputStream, text: String) {
        stream.write(text.toByteArray(Charsets.UTF_8))
        // Flushes so that buffered bytes reach the target before the caller goes on.
        stream.flush()
    }
}
