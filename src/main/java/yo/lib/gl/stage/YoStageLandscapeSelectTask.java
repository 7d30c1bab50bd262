/*
 * Task that loads a landscape by id and installs it on a YoStage. doInit builds a
 * LandscapeLoadTask from the factory, sets onLoadFinish as its finish callback and adds it as a
 * child task. When the load finishes without being cancelled, the callback sets the stage's
 * preview flag, passes the loaded landscape to setLandscapeOrNull and requests a render; a
 * cancelled load only clears the reference.
 */
package yo.lib.gl.stage;

import rs.lib.AppLog;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Log;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public final class YoStageLandscapeSelectTask extends Task {
    private final YoStage yostage;
    private final String landscapeId;
    private LandscapeLoadTask landscapeLoadTask;
    private final Task.FinishCallback onLoadFinish;
    /**
     * Read when the load finishes, so it must be set before then.
     */
    public boolean preview;

    public YoStageLandscapeSelectTask(YoStage yostage, String landscapeId) {
        super();
        Intrinsics.checkNotNullParameter(yostage, "yostage");
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        this.yostage = yostage;
        // Ids starting with "#" are logged and rejected with an exception.
        if (landscapeId.startsWith("#")) {
            Log.warn("landscapeId", landscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        } else {
            this.landscapeId = landscapeId;
            this.setName("YoStageLandscapeSelectTask, landscapeId=" + landscapeId);
            this.onLoadFinish = new Task.FinishCallback() {
                @Override
                public void onFinish(TaskEvent event) {
                Intrinsics.checkNotNullParameter(event, "event");
                LandscapeLoadTask task = YoStageLandscapeSelectTask.this.landscapeLoadTask;
                // A callback without a pending load task is logged, and nothing else changes.
                if (task == null) {
                Log.error(new IllegalStateException("landscapeLoadTask is null"));
                } else {
                if (task.isCancelled()) {
                YoStageLandscapeSelectTask.this.landscapeLoadTask = null;
                } else {
                // Example: preview true but the load failed gives false.
                YoStageLandscapeSelectTask.this.yostage.landscapePreview = YoStageLandscapeSelectTask.this.preview && task.isSuccess();
                Landscape landscape = task.landscape;
                // If task.landscape is null, setLandscapeOrNull installs the stage's stub
                // landscape.
                YoStageLandscapeSelectTask.this.yostage.setLandscapeOrNull(landscape);
                YoStageLandscapeSelectTask.this.landscapeLoadTask = null;
                // A render is requested so that the swapped landscape appears on screen.
                YoStageLandscapeSelectTask.this.yostage.getRenderer().getSurfaceView().requestRender();
        }
        }
        }
            };
        }
    }

    public final String getLandscapeId() {
        return this.landscapeId;
    }

    @Override
    protected void doInit() {
        String landscapeId = this.landscapeId;
        if (landscapeId == null) {
            AppLog.info("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
        } else {
            LandscapeLoadTask task = LandscapeLoadTaskFactory.build(this.yostage, landscapeId);
            this.landscapeLoadTask = task;
            // The callback must be set before the task is added so that the finish is handled.
            landscapeLoadTask.onFinishCallback = this.onLoadFinish;
            add(this.landscapeLoadTask);
        }

    }
}
