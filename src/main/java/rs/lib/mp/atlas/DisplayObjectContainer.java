/*
 * Keeps an ordered list of child display objects and pushes every change down that tree. Adding or
 * moving a child first detaches it from any old parent. It then marks the child's world alpha,
 * clip rectangle, transform and visibility invalid and hands it the stage root; removal undoes the
 * link. The invalidation, stage-root, drag, transform and color-transform methods each run on this
 * container and then recurse into the children, with the composite color cached in
 * lastColorTransform. addChildAt, removeChild and removeChildren call checkThread, so they expect
 * the thread of the controller from getThreadController.
 */
package rs.lib.mp.atlas;

import java.util.ArrayList;
import java.util.Objects;
import rs.lib.mp.Log2;
import rs.lib.mp.color.ColorTransformUtil;

public class DisplayObjectContainer extends DisplayObject  {
    private boolean isReported;

    public DisplayObjectContainer () {
        this.isRenderable = false;
    }
    /**
     * Ordered children. Every loop below walks this list from index 0 upward, and dispose and
     * removeChildren always take index 0.
     */
    private ArrayList<DisplayObject> children = new ArrayList<>();

    /**
     * Hook for subclasses, called from setStageRoot each time a non-null stage root is set, after
     * the children have received it.
     */
    protected void doAfterChildrenAdded() {
    }

    /**
     * Hook for subclasses, run by dispose before any child is disposed, while the children are
     * still attached.
     */
    protected void doBeforeChildrenDispose() {

    }

    /**
     * Appends child after detaching it from its current parent, which may be this container; in
     * that case the child moves to the end. Unlike addChildAt, it also recomputes the child's
     * color transform and takes the stage root from getStage().
     */
    public void addChild(DisplayObject child) {
        if(!this.isReported) {
            this.isReported = true;
        }

        DisplayObjectContainer parent = child.parent;
        if (parent != null) {
            parent.removeChild(child);
        }
        child.parent = this;
        child.invalidateWorldAlpha();
        child.invalidateWorldClipRect();
        child.invalidateWorldTransform(true);
        child.invalidateWorldVisible();
        child.updateColorTransform();
        child.setStageRoot(getStage());
        this.children.add(child);
        // afterAdded runs last, once the child is linked, invalidated and in the list.
        child.afterAdded();
    }

    public void addChildAt(DisplayObject child, int index) {
        // Accepts index -1 through the current size inclusive, and both -1 and size append. With 3
        // children, index 3 appends and index 4 throws IndexOutOfBoundsException before anything
        // changes.
        this.getThreadController().checkThread();
        if (index >= -1 && index <= this.children.size()) {
            // A child already here is only repositioned, with no invalidation, no stage root
            // change and no afterAdded call.
            boolean isChild = child.parent == this;
            if (isChild) {
                // Already a child: only move it to the new position
                this.children.remove(child);
                // The list is one shorter after the removal, so an index equal to the new size,
                // or to the old one, appends.
                if (index != -1 && index < this.children.size()) {
                    this.children.add(index, child);
                } else {
                    this.children.add(child);
                }

            } else {
                // Detaching from another parent does not change this list's size, so the index
                // checked above still holds.
                DisplayObjectContainer parent = child.parent;
                if (parent != null) {
                    parent.removeChild(child);
                }

                if (index != -1 && index != this.children.size()) {
                    this.children.add(index, child);
                } else {
                    this.children.add(child);
                }

                // Linking and notifying come after the insert, so afterAdded sees the child
                // already in the list.
                child.parent = this;
                child.invalidateWorldAlpha();
                child.invalidateWorldClipRect();
                child.invalidateWorldTransform(true);
                child.invalidateWorldVisible();
                child.setStageRoot(this.getStageRoot());
                child.afterAdded();
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public void dispose() {
        // Disposing twice only logs; nothing is released again.
        if (isDisposed()) {
            Log2.i("DisplayObjectContainer() Attempt to dispose for the second time, name=" + this.name);
        } else {
            this.doBeforeChildrenDispose();
            int i = 0;

            // The count is fixed up front and index 0 is read on each pass, so the loop expects
            // each child's dispose to take that child out of this list. A child that stayed in the
            // list would be disposed again on every pass.
            for (int ln = this.children.size(); i < ln; i++) {
                DisplayObject child = this.children.get(0);
                child.dispose();
            }

            // The container itself is disposed only after all its children.
            super.dispose();
        }
    }

    public void dragged() {
        int i = 0;

        // Children are notified before this container.
        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(i);
            child.dragged();
        }

        super.dragged();
    }

    public final DisplayObject getChildAt(int index) {
        return this.children.get(index);
    }

    public final DisplayObject getChildByName(String name) {
        // Throws IllegalStateException when no child has that name.
        DisplayObject result = this.getChildByNameOrNull(name);
        if (result == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            return result;
        }
    }

    public final DisplayObject getChildByNameOrNull(String name) {
        int index = this.getChildIndexByName(name);
        return index != -1 ? this.children.get(index) : null;
    }

    /**
     * Linear search by Objects.equals, so a null name matches a child whose name is null. With
     * duplicate names the lowest index wins, and -1 means no match.
     */
    public final int getChildIndexByName(String name) {
        int i = 0;

        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(i);
            if (Objects.equals(child.name, name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the live list, so changes made to it alter this container without setting any parent
     * links or invalidation.
     */
    public final ArrayList<DisplayObject> getChildren() {
        return this.children;
    }

    /**
     * Cached composite color. It holds this object's own transform, the parent's array itself, or
     * their product, depending on which exist, and it is null when neither does.
     */
    private float[] lastColorTransform;

    @Override
    public float[] getCompositeColorTransform() {
        // Recomputed lazily on read once invalidateColorTransform has set the flag.
        if (this.isColorTransformInvalid) {
            this.updateColorTransform();
        }
        return this.lastColorTransform;
    }

    @Override
    public RenderStage getStageRoot() {
        return super.getStageRoot();
    }

    /**
     * Flags the whole subtree with no early exit, unlike the world-state invalidations below; the
     * work is done on the next getCompositeColorTransform.
     */
    public void invalidateColorTransform() {
        int i = 0;

        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(i);
            child.invalidateColorTransform();
        }

        this.isColorTransformInvalid = true;
    }

    public void invalidateWorldAlpha() {
        // The walk stops at a container that is already flagged, so repeated calls before the next
        // update do no work below it.
        if (!this.isWorldAlphaInvalid) {
            super.invalidateWorldAlpha();
            int i = 0;

            for (int ln = this.children.size(); i < ln; i++) {
                DisplayObject child = this.children.get(i);
                child.invalidateWorldAlpha();
            }
        }
    }

    public void invalidateWorldClipRect() {
        // Same early exit as invalidateWorldAlpha, applied to the clip rectangle.
        if (!this.isWorldClipRectInvalid) {
            super.invalidateWorldClipRect();
            int i = 0;

            for (int ln = this.children.size(); i < ln; i++) {
                DisplayObject child = this.children.get(i);
                child.invalidateWorldClipRect();
            }
        }
    }

    /**
     * With force true the walk always runs, even if this container is already invalid.
     */
    public void invalidateWorldTransform(boolean force) {

        // Without force, an already-invalid container returns before the base class or any child
        // is touched. With force, the flag is passed down so the whole subtree is walked.
        if (!force && this.isWorldTransformInvalid) {
            return;
        }

        super.invalidateWorldTransform(force);
        int i = 0;

        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(i);
            child.invalidateWorldTransform(force);
        }
    }

    public void invalidateWorldVisible() {
        // Same early exit as invalidateWorldAlpha, applied to visibility.
        if (!this.isWorldVisibleInvalid) {
            super.invalidateWorldVisible();
            int i = 0;

            for (int ln = this.children.size(); i < ln; i++) {
                DisplayObject child = this.children.get(i);
                child.invalidateWorldVisible();
            }

        }
    }

    /**
     * Throws RuntimeException when child is not in this list. The parent link and stage root are
     * cleared before the list entry is removed, and afterRemoved is called last.
     */
    public void removeChild(DisplayObject child) {
        this.getThreadController().checkThread();
        int index = this.children.indexOf(child);
        if (index == -1) {
            throw new RuntimeException("child not found, child=" + child + ", this=" + this);
        } else {
            child.parent = null;
            if (child.getStageRoot() != null) {
                child.setStageRoot(null);
            }

            this.children.remove(index);
            child.afterRemoved();
        }
    }

    public final void removeChildren() {
        this.getThreadController().checkThread();
        int i = 0;

        // Each removeChild call takes index 0 out of the list, so after the fixed count of passes
        // the list is empty, with afterRemoved run for each child in list order.
        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(0);
            this.removeChild(child);
        }

    }

    /**
     * Uses the given list as is. The parent links and stage roots of its objects are not set here,
     * and the caller's later edits to that list show through.
     */
    public final void setChildren(ArrayList<DisplayObject> children) {
        this.children = children;
    }

    /**
     * Also caches the value so that getCompositeColorTransform returns the same array.
     */
    protected void setCompositeColorTransform(float[] value) {
        super.setCompositeColorTransform(value);
        this.lastColorTransform = value;
    }

    /**
     * Sets the root on this container and then on every child, depth first.
     */
    public void setStageRoot(RenderStage root) {
        super.setStageRoot(root);
        int i = 0;

        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(i);
            child.setStageRoot(root);
            // A child may have been disposed and removed while its stage root changed
            if (child.isDisposed()) {
                // Stepping both back re-reads the same index, which now holds the next child. With
                // children [A,B,C], if A is disposed during its call, i returns to 0 and ln
                // becomes 2, so B and C are still visited once each.
                --i;
                --ln;
            }
        }

        // The hook fires only when a stage root is set, not when it is cleared.
        if (root != null) {
            this.doAfterChildrenAdded();
        }

    }

    /**
     * Handles three cases. With no parent transform, this object's own transform is used, possibly
     * null. With no own transform, the parent's array is shared. With both, own and parent are
     * multiplied into the composite array kept by the base class, which is created as identity on
     * first use.
     */
    public void updateColorTransform() {
        DisplayObjectContainer parent = this.parent;
        float[] parentColorTransform = parent != null ? parent.getCompositeColorTransform() : null;
        if (parentColorTransform == null) {
            this.lastColorTransform = this.getColorTransform();
        } else if (this.getColorTransform() == null) {
            this.lastColorTransform = parentColorTransform;
        } else {
            if (super.getCompositeColorTransform() == null) {
                this.setCompositeColorTransform(ColorTransformUtil.identity());
            }

            ColorTransformUtil.multiply(this.getColorTransform(), parentColorTransform, super.getCompositeColorTransform());
            this.lastColorTransform = super.getCompositeColorTransform();
        }

        // The flag is cleared before the children apply their transforms, so a read of
        // getCompositeColorTransform during that loop returns the fresh value instead of
        // recomputing.
        this.isColorTransformInvalid = false;
        int i = 0;

        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(i);
            child.applyColorTransform();
        }

    }

    public void updateTransform() {
        // Updates this object before its children.
        super.updateTransform();
        int i = 0;

        for (int ln = this.children.size(); i < ln; i++) {
            DisplayObject child = this.children.get(i);
            child.updateTransform();
        }

    }
}
