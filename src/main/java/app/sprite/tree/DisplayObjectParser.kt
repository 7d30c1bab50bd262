/*
 * Gives FbObjectLoadTask a parser that reads the loaded bytes as a Scene root.
 */
package app.sprite.tree

import app.dorbevio.FbObjectLoadTask
import app.dorbevio.Scene
import java.nio.ByteBuffer

internal class DisplayObjectParser : FbObjectLoadTask.Parser<Scene> {
    override fun parse(byteBuffer: ByteBuffer): Scene {
        return Scene.getRootAs(byteBuffer)
    }
}
