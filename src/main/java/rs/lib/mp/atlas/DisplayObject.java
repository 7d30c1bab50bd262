/*
 * Holds a display node's local placement, alpha, visibility and clip, and derives the world
 * versions lazily through the parent chain. Each setter stores a changed value and raises a dirty
 * flag, and each world getter recomputes from the parent's world getter only while its flag is up,
 * then lowers it. Raising a flag touches only this object, so a child's cached world values stay
 * as they were until the child is invalidated too. The composite colour transform changes only
 * when updateColorTransform runs. Stage changes and disposal call protected hooks for subclasses.
 */
package rs.lib.mp.atlas;

import rs.lib.mp.Platform;
import rs.lib.mp.thread.ThreadController;

/**
 * Node of the display tree: position, scale, rotation (radians) about a pivot, alpha, visibility,
 * clip and colour transform, with world values computed on demand after an invalidation.
 * Transforms are 3x3 column-major matrices (see MatrixUtils).
 */
public class DisplayObject {
    public String name;
    /**
     * Every world getter and updateColorTransform read through it, and dispose asks it to remove
     * this object.
     */
    public DisplayObjectContainer parent;
    public Object data;
    public boolean isRenderable = true;
    /**
     * NaN when unset.
     */
    public float pseudoZ = Float.NaN;
    /**
     * All dirty flags start raised, so the first read of each world value computes it.
     */
    protected boolean isWorldTransformInvalid = true;
    protected boolean isWorldAlphaInvalid = true;
    protected boolean isWorldVisibleInvalid = true;
    protected boolean isWorldClipRectInvalid = true;
    protected boolean isColorTransformInvalid = true;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean interactive;
    private RectF hitRect;
    private RectF clipRect;
    /**
     * Rewritten by every getTransform call and returned itself, so a caller that holds it sees
     * later changes.
     */
    private final float[] transform = MatrixUtils.identityMatrix3();
    /**
     * The world cache is returned without copying; edits to the returned array last until the next
     * recompute.
     */
    private final float[] worldTransform = MatrixUtils.identityMatrix3();
    private float worldAlpha = 1f;
    private boolean worldVisible = true;
    /**
     * Null means no clip; an empty rect means everything is clipped away.
     */
    private RectF worldClipRect;
    private float[] colorTransform;
    private float[] compositeColorTransform;
    /**
     * Made on first need and reused, so each product overwrites the same array.
     */
    private float[] colorTransformBuffer;
    private RenderStage stageRoot;
    private boolean disposed;

    public float getX() {
        return x;
    }

    public void setX(float value) {
        // Equal values return early and raise no flag; NaN never equals itself, so setting NaN
        // always invalidates.
        if (x == value) return;
        x = value;
        invalidateWorldTransform(false);
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        if (y == value) return;
        y = value;
        invalidateWorldTransform(false);
    }

    public final void setPosition(float x, float y) {
        // Two setters in turn, each raising the flags only when its own value changed.
        setX(x);
        setY(y);
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final void setScaleX(float value) {
        if (scaleX == value) return;
        scaleX = value;
        invalidateWorldTransform(false);
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final void setScaleY(float value) {
        if (scaleY == value) return;
        scaleY = value;
        invalidateWorldTransform(false);
    }

    public final float getRotation() {
        return rotation;
    }

    public final void setRotation(float radians) {
        if (rotation == radians) return;
        rotation = radians;
        invalidateWorldTransform(false);
    }

    public final float getPivotX() {
        return pivotX;
    }

    public final void setPivotX(float value) {
        if (pivotX == value) return;
        pivotX = value;
        invalidateWorldTransform(false);
    }

    public final float getPivotY() {
        return pivotY;
    }

    public final void setPivotY(float value) {
        if (pivotY == value) return;
        pivotY = value;
        invalidateWorldTransform(false);
    }

    public final float getAlpha() {
        return alpha;
    }

    public final void setAlpha(float value) {
        if (alpha == value) return;
        alpha = value;
        invalidateWorldAlpha();
    }

    public final boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        invalidateWorldVisible();
    }

    public final boolean isInteractive() {
        return interactive;
    }

    public final void setInteractive(boolean value) {
        interactive = value;
    }

    /**
     * The area, in local coordinates, where touches hit this object; null for none.
     */
    public final RectF getHitRect() {
        return hitRect;
    }

    public final void setHitRect(RectF value) {
        // Kept by reference, so later edits to the rect move the hit area.
        hitRect = value;
    }

    /**
     * Clip in local coordinates; null for none.
     */
    public final RectF getClipRect() {
        return clipRect;
    }

    public void setClipRect(RectF value) {
        // Kept by reference; later edits to the rect reach the world clip only after its next
        // invalidation.
        clipRect = value;
        invalidateWorldClipRect();
    }

    /**
     * Local transform: translate to x, y, rotate, scale, then move the pivot to the origin.
     */
    public final float[] getTransform() {
        // Rebuilt from the fields on each call, so it is never stale, unlike the world cache.
        MatrixUtils.setTransform(transform, x, y, scaleX, scaleY, rotation, pivotX, pivotY);
        return transform;
    }

    public final float[] getWorldTransform() {
        if (isWorldTransformInvalid) {
            if (parent != null) {
                // The parent's world matrix is on the left, so a local point goes through this
                // object's transform first, then the ancestors'.
                MatrixUtils.multiply(parent.getWorldTransform(), getTransform(), worldTransform);
            } else {
                // A root's world is its local transform, copied so the two arrays stay separate.
                System.arraycopy(getTransform(), 0, worldTransform, 0, 9);
            }
            isWorldTransformInvalid = false;
        }
        return worldTransform;
    }

    public final float getWorldAlpha() {
        if (isWorldAlphaInvalid) {
            // Example: alpha 0.5 under a parent with world alpha 0.4 gives 0.2.
            worldAlpha = parent != null ? parent.getWorldAlpha() * alpha : alpha;
            isWorldAlphaInvalid = false;
        }
        return worldAlpha;
    }

    public final boolean isWorldVisible() {
        if (isWorldVisibleInvalid) {
            // False when this object or any ancestor is hidden.
            worldVisible = visible && (parent == null || parent.isWorldVisible());
            isWorldVisibleInvalid = false;
        }
        return worldVisible;
    }

    /**
     * The own clip in stage coordinates (its bounding box), cut by the parent's; null for no clip.
     */
    public final RectF getWorldClipRect() {
        if (isWorldClipRectInvalid) {
            RectF parentClip = parent != null ? parent.getWorldClipRect() : null;
            if (clipRect == null) {
                // The parent's rect itself is shared, not copied.
                worldClipRect = parentClip;
            } else {
                // Mapped through the whole world transform and boxed, so a rotated clip becomes
                // its larger axis-aligned bounds.
                RectF r = MatrixUtils.transformRect(getWorldTransform(), clipRect, new RectF());
                RectF cut = parentClip != null ? r.intersection(parentClip) : r;
                // No overlap clips everything away
                worldClipRect = cut != null ? cut : new RectF();
            }
            isWorldClipRectInvalid = false;
        }
        return worldClipRect;
    }

    public void invalidateWorldTransform(boolean force) {
        isWorldTransformInvalid = true;
        // The clip follows the transform
        isWorldClipRectInvalid = true;
    }

    public void invalidateWorldAlpha() {
        isWorldAlphaInvalid = true;
    }

    public void invalidateWorldVisible() {
        isWorldVisibleInvalid = true;
    }

    public void invalidateWorldClipRect() {
        isWorldClipRectInvalid = true;
    }

    public final PointF globalToLocal(PointF global, PointF out) {
        // A zero scale makes the determinant zero, and the result holds Infinity or NaN.
        return MatrixUtils.inverseTransformPoint(getWorldTransform(), global, out);
    }

    /**
     * Converts the point in place and returns it.
     */
    public final PointF localToGlobal(PointF local) {
        // Works in place because transformPoint reads x and y before it writes.
        return MatrixUtils.transformPoint(getWorldTransform(), local, local);
    }

    /**
     * Own colour transform (float[8], see ColorTransformUtil); null for none.
     */
    public final float[] getColorTransform() {
        return colorTransform;
    }

    public final void setColorTransform(float[] value) {
        colorTransform = value;
        // Only raises the flag; the composite keeps its old value until updateColorTransform runs.
        invalidateColorTransform();
    }

    /**
     * The own colour transform, created as identity on first request; call applyColorTransform
     * after changing it.
     */
    public final float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = rs.lib.mp.color.ColorTransformUtil.create();
        }
        return colorTransform;
    }

    public void applyColorTransform() {
        // Reads the parent's composite as stored, so the parent must be updated before its
        // children.
        updateColorTransform();
    }

    public void invalidateColorTransform() {
        isColorTransformInvalid = true;
    }

    /**
     * Composite is the own transform alone, the parent's alone, or their product.
     */
    public void updateColorTransform() {
        float[] parentColorTransform = parent != null ? parent.getCompositeColorTransform() : null;
        if (parentColorTransform == null || colorTransform == null) {
            // No product is needed: the composite shares whichever array exists, or is null when
            // neither does.
            compositeColorTransform = parentColorTransform != null ? parentColorTransform : colorTransform;
        } else {
            if (colorTransformBuffer == null) {
                colorTransformBuffer = rs.lib.mp.color.ColorTransformUtil.identity();
            }
            // Own transform first, then the parent's: an own multiplier of 0.5 with no offset, and
            // a parent multiplier of 1 with offset 0.1, turn a channel value of 1 into 0.6.
            rs.lib.mp.color.ColorTransformUtil.multiply(colorTransform, parentColorTransform, colorTransformBuffer);
            compositeColorTransform = colorTransformBuffer;
        }
        isColorTransformInvalid = false;
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    protected void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    public RenderStage getStageRoot() {
        // A stage is its own root; other objects return the root last given to setStageRoot.
        return this instanceof RenderStage ? (RenderStage) this : stageRoot;
    }

    public final RenderStage getStage() {
        return getStageRoot();
    }

    public final void setStage(RenderStage root) {
        setStageRoot(root);
    }

    /**
     * doStageRemoved runs while the old stage is still set, doStageAdded once the new one is.
     */
    public void setStageRoot(RenderStage root) {
        // Setting the same root again runs no hooks; moving between stages runs the removal hook,
        // then the added hook.
        if (stageRoot == root) return;
        if (stageRoot != null) {
            doStageRemoved();
        }
        stageRoot = root;
        if (root != null) {
            doStageAdded();
        }
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public void afterAdded() {
    }

    public void afterRemoved() {
    }

    /**
     * The stage renderer's thread controller, or the calling thread's when off stage.
     */
    public ThreadController getThreadController() {
        RenderStage stage = getStage();
        Renderer renderer = stage != null ? stage.getRenderer() : null;
        // Off stage, on a thread with no controller of its own that is not the main thread,
        // Platform gives null.
        return renderer != null ? renderer.getThreadController() : Platform.getThreadController();
    }

    public void updateTransform() {
        // Only fills the world transform cache; Sprite extends it with its own update step.
        getWorldTransform();
    }

    /**
     * A touch that hit this object or one of its children; set e.handled to stop it going up.
     */
    public void doMotion(RenderEvent e) {
    }

    public void dragged() {
    }

    public final boolean isDisposed() {
        return disposed;
    }

    /**
     * Runs doDispose and leaves the parent.
     */
    public void dispose() {
        // A second call returns at once, so doDispose runs once, and it runs while parent is still
        // set.
        if (disposed) return;
        doDispose();
        if (parent != null) {
            parent.removeChild(this);
        }
        // Set last, so isDisposed is still false during doDispose and removeChild.
        disposed = true;
    }

    protected void doDispose() {
    }
}
