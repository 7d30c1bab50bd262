package kit.base.graphics;

import rs.lib.mp.atlas.DisplayObject;

/**
 * A filled rectangle of width x height with a colour (0xRRGGBB) and alpha at each corner: 0 top
 * left, 1 top right, 2 bottom left, 3 bottom right.
 */
public class Quad extends DisplayObject {
    private float width;
    private float height;
    /**
     * r, g, b, a (0 to 1) per vertex.
     */
    public final float[] vertexColors = {0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};

    public final float getWidth() {
        return width;
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    public final float getHeight() {
        return height;
    }

    public final void setHeight(float height) {
        this.height = height;
    }

    public final void setVertexColor(int vertex, int color) {
        // Keeps the vertex's current alpha.
        setVertexColor(vertex, color, vertexColors[vertex * 4 + 3]);
    }

    public final void setVertexColor(int vertex, int color, float alpha) {
        // Four floats per vertex, so vertex 2 starts at index 8.
        int i = vertex * 4;
        // The top byte is ignored; e.g. 0xFF8000 gives 1, about 0.5 and 0.
        vertexColors[i] = (color >> 16 & 0xFF) / 255f;
        vertexColors[i + 1] = (color >> 8 & 0xFF) / 255f;
        vertexColors[i + 2] = (color & 0xFF) / 255f;
        vertexColors[i + 3] = alpha;
    }
}
