/*
 * Builds a text dump of a display tree for logging. Each node gets one line with its name,
 * position and any non-default properties, followed by its children, with each level indented two
 * more spaces. A single shared instance is created in the static block.
 */
package rs.lib.mp.atlas;

import java.util.Iterator;
import kotlin.text.StringsKt;
import rs.lib.mp.Log2;

public final class DisplayObjectDumper {
    public static final DisplayObjectDumper instance;

    private DisplayObjectDumper() {
    }

    /**
     * Prepends [INVISIBLE] for hidden nodes and [MovieClip] for movie clips. Pivot, rotation,
     * alpha and scale appear only when they differ from 0, 0, 1 and 1, and pseudoZ only when it is
     * not NaN.
     */
    private final String dumpNode(DisplayObject o, String indent, float indentIndex) {
        String out = "";
        out = out + indent;
        if (!o.isVisible()) {
            out = out + "[INVISIBLE]";
        }

        String name = o.name;
        boolean isMovieClip = o instanceof MovieClip;
        if (isMovieClip) {
            out = out + "[MovieClip] ";
        }

        // If reading the position throws, the error is logged and the name and position are left
        // out, but the rest of the node and its children are still dumped.
        try {
            out = out + name + ", x=" + o.getX() + ", y=" + o.getY();
        } catch (RuntimeException e) {
            Log2.i(e + "\n name=" + name);
        }

        if (o instanceof Sprite) {
            out = out + ", width=" + ((Sprite) o).getWidth() + ", height=" + ((Sprite) o).getHeight();
        }

        if (o.getPivotX() != 0.0F || o.getPivotY() != 0.0F) {
            out = out + ", pivotX=" + o.getPivotX() + ", pivotY=" + o.getPivotY();
        }

        if (!Float.isNaN(o.getRotation()) && (double) o.getRotation() != 0.0D) {
            // Rotation is printed in degrees, so 1.5707964 radians gives about 90.0.
            out = out + ", angle=" + (double) o.getRotation() * (double) 180 / 3.141592653589793D;
        }

        if (!Float.isNaN(o.pseudoZ)) {
            out = out + ", pseudoZ=" + o.pseudoZ;
        }

        if (isMovieClip) {
            out = out + ", currentFrame=" + ((MovieClip) o).getCurrentFrame() + ", numFrames=" + ((MovieClip) o).getFrameCount();
        }

        if (o.getAlpha() != 1.0F) {
            out = out + ", alpha=" + o.getAlpha();
        }

        float scaleX = o.getScaleX();
        float scaleY = o.getScaleY();
        if (scaleX != 1.0F || scaleY != 1.0F) {
            // The scale is written after a line break rather than on the node's own line.
            out = out + StringsKt.trimIndent("\n                \n                " + indent + "scaleX=" + scaleX + ", scaleY=" + scaleY + "\n                ");
        }

        out = out + "\n";
        if (o instanceof DisplayObjectContainer) {
            Iterator iterator = ((DisplayObjectContainer) o).getChildren().iterator();

            while (iterator.hasNext()) {
                Object element = iterator.next();
                DisplayObject child = (DisplayObject) element;
                out = out + this.dumpNode(child, indent + "  ", indentIndex + 1.0F);
            }
        }

        return out;
    }

    public final String dump(DisplayObject o) {
        // Starts at the root with no indent.
        return this.dumpNode(o, "", 1.0F);
    }

    static {
        DisplayObjectDumper dumper = new DisplayObjectDumper();
        instance = dumper;
    }

}
