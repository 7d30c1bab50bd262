/*
 * Draws one textured rectangle as a four-vertex triangle strip from a reusable direct buffer of
 * interleaved position and texture coordinates. The bound shader program must read position from
 * attribute 0 and texture coordinate from attribute 1.
 */
package rs.lib.mp.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.atlas.RectF;

public final class QuadRenderer {
    private FloatBuffer buffer;
    private final int vertexCount = 4;

    public final void drawQuad(RectF transform, RectF texTransform) {
        Intrinsics.checkNotNullParameter(transform, "transform");
        Intrinsics.checkNotNullParameter(texTransform, "tex_transform");
        // Each vertex is x, y, u, v, in the order (x, y), (right, y), (x, bottom), (right,
        // bottom), which the strip turns into two triangles covering the rectangle.
        float[] data = new float[]{transform.getX(), transform.getY(), texTransform.getX(), texTransform.getY(), transform.getRight(), transform.getY(), texTransform.getRight(), texTransform.getY(), transform.getX(), transform.getBottom(), texTransform.getX(), texTransform.getBottom(), transform.getRight(), transform.getBottom(), texTransform.getRight(), texTransform.getBottom()};
        this.buffer.rewind();
        this.buffer.put(data);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        // A stride of 16 bytes is one vertex of four floats; positioning the buffer at float 2
        // makes the second pointer start at the texture coordinates.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, this.buffer.position(0));
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, this.buffer.position(2));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexCount);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(0);
    }

    public QuadRenderer() {
        // 64 bytes hold 4 vertices of 4 floats; GL reads client-side pointers from direct memory
        // in native byte order.
        ByteBuffer bytes = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
        Intrinsics.checkNotNullExpressionValue(bytes, "ByteBuffer.allocateDirec…(ByteOrder.nativeOrder())");
        FloatBuffer floats = bytes.asFloatBuffer();
        Intrinsics.checkNotNullExpressionValue(floats, "bytes.asFloatBuffer()");
        this.buffer = floats;
    }
}
