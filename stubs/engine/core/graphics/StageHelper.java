package engine.core.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import app.texture.BaseTexture;
import k.a.graphics.TextureSprite;
import kit.base.graphics.Quad;
import rs.lib.graphics.GraphicsObject;
import rs.lib.mp.atlas.DisplayObject;
import rs.lib.mp.atlas.DisplayObjectContainer;
import rs.lib.mp.atlas.MatrixUtils;
import rs.lib.mp.atlas.PointF;
import rs.lib.mp.atlas.RectF;
import rs.lib.mp.atlas.RenderStage;
import rs.lib.mp.atlas.Sprite;
import rs.lib.mp.atlas.TextureRegion;
import rs.lib.mp.gl2.GlStageRenderer;

/**
 * STAND-IN for the GL batch renderer of the stage (sprite batching, fonts, masks), which is not
 * rebuilt here. It walks the display tree as drawing does (transform, alpha, visibility, clip,
 * colour transform), fills texture sprites' textures, lets graphics objects draw themselves (with
 * their transform to clip space), and draws each sprite and quad at
 * once as a triangle strip of x, y, r, g, b, a, u, v vertices (attributes 0, 1, 2), with no shader
 * of its own.
 */
public final class StageHelper {
    private final GlStageRenderer renderer;
    private final int maxTextureSize;
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(4 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final PointF point = new PointF();
    private int drawCount;

    public StageHelper(GlStageRenderer renderer) {
        this.renderer = renderer;
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        this.maxTextureSize = size[0];
    }

    public int getMaxTextureSize() {
        return maxTextureSize;
    }

    public int getFboHeight() {
        return renderer.getHeight();
    }

    /**
     * Draws issued since the frame began.
     */
    public int getDrawCount() {
        return drawCount;
    }

    /**
     * Clears to the stage background and draws the stage through its render pass.
     */
    public void beginFrame() {
        drawCount = 0;
        RenderStage stage = renderer.getStage();
        float[] rgb = stage.getBackgroundRgb();
        GLES20.glClearColor(rgb[0], rgb[1], rgb[2], 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        stage.getRenderPass().render();
    }

    /**
     * Draws displayObject and its subtree. The renderer's viewMatrix and clipRect, when set, stand
     * for the transform and clip that displayObject's parent would give.
     */
    public void render(DisplayObject displayObject) {
        DisplayObjectContainer parent = displayObject.parent;
        float[] transform = renderer.viewMatrix;
        if (transform == null) {
            transform = parent != null ? parent.getWorldTransform() : MatrixUtils.identityMatrix3();
        }
        RectF clip = renderer.clipRect;
        if (clip == null && parent != null) {
            clip = parent.getWorldClipRect();
        }
        renderNode(displayObject, transform, parent != null ? parent.getWorldAlpha() : 1f, clip);
        applyClip(null);
    }

    private void renderNode(DisplayObject displayObject, float[] parentTransform, float parentAlpha, RectF parentClip) {
        if (!displayObject.isVisible()) return;
        float alpha = parentAlpha * displayObject.getAlpha();
        float[] transform = MatrixUtils.multiply(parentTransform, displayObject.getTransform(), new float[9]);
        RectF clip = parentClip;
        if (displayObject.getClipRect() != null) {
            RectF own = MatrixUtils.transformRect(transform, displayObject.getClipRect(), new RectF());
            clip = parentClip != null ? own.intersection(parentClip) : own;
            if (clip == null) return;
        }
        applyClip(clip);
        if (displayObject instanceof TextureSprite && ((TextureSprite) displayObject).getOverlayChild() != null && !((TextureSprite) displayObject).isDrawing()) {
            ((TextureSprite) displayObject).draw(renderer);
        }
        if (displayObject instanceof GraphicsObject) {
            ((GraphicsObject) displayObject).render(toClip(transform));
        } else if (displayObject instanceof Sprite) {
            drawSprite((Sprite) displayObject, transform, alpha);
        } else if (displayObject instanceof Quad) {
            drawQuad((Quad) displayObject, transform, alpha);
        }
        if (displayObject instanceof DisplayObjectContainer) {
            ArrayList<DisplayObject> children = ((DisplayObjectContainer) displayObject).getChildren();
            for (int i = 0; i < children.size(); i++) {
                renderNode(children.get(i), transform, alpha, clip);
            }
        }
    }

    /**
     * The 3x3 transform to pixels taken on to clip space by the renderer's camera, as a 4x4 matrix.
     */
    private float[] toClip(float[] transform) {
        float[] camera = renderer.getCamera();
        float[] matrix = new float[16];
        matrix[0] = camera[0] * transform[0];
        matrix[1] = camera[5] * transform[1];
        matrix[4] = camera[0] * transform[3];
        matrix[5] = camera[5] * transform[4];
        matrix[10] = 1f;
        matrix[12] = camera[0] * transform[6] + camera[12];
        matrix[13] = camera[5] * transform[7] + camera[13];
        matrix[15] = 1f;
        return matrix;
    }

    private void applyClip(RectF clip) {
        if (clip == null) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            return;
        }
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // GL counts y from the bottom
        GLES20.glScissor((int) clip.getX(), (int) (getFboHeight() - clip.getBottom()), (int) clip.getWidth(), (int) clip.getHeight());
    }

    private void drawSprite(Sprite sprite, float[] transform, float alpha) {
        TextureRegion region = sprite.getTexture();
        if (region == null || !(region.baseTexture instanceof BaseTexture)) return;
        BaseTexture texture = (BaseTexture) region.baseTexture;
        if (!renderer.getTextureManager().bindTexture(texture, texture.getFiltering(), 0)) return;
        RectF frame = region.getFrame();
        int rgb = sprite.getColor();
        float[] color = colorOf(sprite, (rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
        vertices.clear();
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? 0f : frame.getWidth();
            float y = i < 2 ? 0f : frame.getHeight();
            putVertex(transform, x, y, color, (frame.getX() + x) / texture.getWidth(), (frame.getY() + y) / texture.getHeight());
        }
        draw();
    }

    private void drawQuad(Quad quad, float[] transform, float alpha) {
        float[] colors = quad.vertexColors;
        vertices.clear();
        for (int i = 0; i < 4; i++) {
            float[] color = colorOf(quad, colors[i * 4], colors[i * 4 + 1], colors[i * 4 + 2], alpha * colors[i * 4 + 3]);
            putVertex(transform, i % 2 == 0 ? 0f : quad.getWidth(), i < 2 ? 0f : quad.getHeight(), color, 0f, 0f);
        }
        draw();
    }

    /**
     * The colour under the object's composite colour transform, premultiplied by alpha.
     */
    private float[] colorOf(DisplayObject displayObject, float r, float g, float b, float alpha) {
        displayObject.updateColorTransform();
        float[] colorTransform = displayObject.getCompositeColorTransform();
        float[] color = {r, g, b, alpha};
        if (colorTransform != null) {
            for (int i = 0; i < 4; i++) color[i] = color[i] * colorTransform[i] + colorTransform[i + 4];
        }
        for (int i = 0; i < 3; i++) color[i] *= color[3];
        return color;
    }

    private void putVertex(float[] transform, float x, float y, float[] color, float u, float v) {
        point.set(x, y);
        MatrixUtils.transformPoint(transform, point, point);
        vertices.put(point.x).put(point.y).put(color, 0, 4).put(u).put(v);
    }

    private void draw() {
        vertices.position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 32, vertices);
        vertices.position(2);
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_FLOAT, false, 32, vertices);
        vertices.position(6);
        GLES20.glVertexAttribPointer(2, 2, GLES20.GL_FLOAT, false, 32, vertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        drawCount++;
    }

    /**
     * Draws go out as they come, so nothing is held here.
     */
    public void flush() {
    }

    public void dispose() {
    }
}
