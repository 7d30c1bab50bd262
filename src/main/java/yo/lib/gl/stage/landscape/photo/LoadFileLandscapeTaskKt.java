package yo.lib.gl.stage.landscape.photo;

public final class LoadFileLandscapeTaskKt {
    /**
     * Same tag as the one passed to AppLog.log in the task.
     */
    private static final String LOG_TAG = "LoadFileLandscapeTask";
}
