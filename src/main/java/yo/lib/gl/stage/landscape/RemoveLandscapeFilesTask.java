/*
 * Background file task that deletes a landscape's download directory, located from the short id
 * parsed out of the given landscape id.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;

import rs.lib.mp.Log;
import rs.lib.mp.file.FileTask;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public class RemoveLandscapeFilesTask extends FileTask<Object> {
	private final String myLandscapeId;

	public RemoveLandscapeFilesTask(String landscapeId) {
		myLandscapeId = landscapeId;
	}

	@Override
	protected void doRun() {
		String id = PhotoLandscape.parseShortId(myLandscapeId);
		File downloadDir = new File(app.host.landscape.storage.local.LandscapeStorage.getDownloadDirPath(id));
		// A failed delete is only logged, with the directory path added as a parameter.
		if (!FileUtil.delete(downloadDir)) {
			Log.putParam("downloadDir", downloadDir.getAbsolutePath());
			Log.error(new IllegalStateException("landscape delete failed"));
		}
	}

	@Override
	protected void doFinish(TaskEvent e) {
	}
}
