package rs.lib.mp.fbobject;

import rs.lib.mp.task.Task;

/**
 * A task that loads a resource; the resource is set once loaded.
 */
public class MpResourceLoadTask extends Task {
    private MpResource mpResource;

    /**
     * Null until the resource has loaded and been set.
     */
    public MpResource getMpResource() {
        return mpResource;
    }

    public void setMpResource(MpResource mpResource) {
        this.mpResource = mpResource;
    }
}
