/*
 * Reuses a collection info that already has a manifest. Otherwise it queues a download of a server
 * manifest that is missing on disk, then a worker that reads the manifest. read() opens the
 * manifest from a content zip, assets, a zip file or a folder, and builds info from it. On
 * success, doFinish puts info into the collection on the UI thread.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri
import app.download.DownloadTask
import rs.lib.mp.ContextHolder
import rs.lib.mp.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WorkerTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Reads the manifest of a landscape that is not native (file://, content://, assets:// and server
 * ids; a server landscape's manifest is downloaded first) into [info], which goes into
 * LandscapeInfoCollection on the main thread unless the collection already has it.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : Task() {
    var info: LandscapeInfo? = LandscapeInfoCollection.get(landscapeId)?.takeIf { it.hasManifest() }
        private set
    private val localPath = when {
        LandscapeInfo.isRemote(landscapeId) -> PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeId).path
        // Content ids have no path; open() reads them as a zip stream through the content
        // resolver.
        LandscapeInfo.isContentUrl(landscapeId) -> null
        else -> landscapeId.substringAfter("://")
    }

    init {
        name = "LandscapeManifestLoadTask, $landscapeId"
        if (info == null) {
            if (LandscapeInfo.isRemote(landscapeId) && !File(localPath, "manifest.json").exists()) {
                val url = PhotoLandscapeView.createFileDownloadUri(landscapeId, "manifest.json")
                addChild(DownloadTask(url, File(localPath!!)), false, true)
            }
            addChild(object : WorkerTask() {
                override fun doRun() = read()
            }, false, true)
        }
    }

    private fun read() {
        try {
            // A null stream means there is no manifest entry or file, and the task ends with an
            // error naming the id.
            val input = open() ?: return errorFinishThreadSafe(RsError("error", "No manifest, $landscapeId"))
            val manifest = input.use { LandscapeManifest.loadJson(it) }
            info = LandscapeInfo(landscapeId).also {
                it.localPath = localPath
                it.manifest = manifest
            }
        } catch (e: java.io.IOException) {
            errorFinishThreadSafe(RsError("error", e.message ?: landscapeId))
        }
    }

    private fun open(): InputStream? {
        val path = localPath
        return when {
            path == null -> {
                val zip = ZipInputStream(ContextHolder.getContext().contentResolver.openInputStream(Uri.parse(landscapeId)))
                // Walks the entries until the manifest one and returns the zip stream positioned
                // on it; if there is none, the zip is closed and null is returned.
                generateSequence { zip.nextEntry }.firstOrNull { it.name == MANIFEST }?.let { zip } ?: null.also { zip.close() }
            }
            LandscapeInfo.isAssetsUrl(landscapeId) -> ContextHolder.getContext().assets.open("$path/$MANIFEST")
            // A path that is a file is read as a zip; the entry is copied into memory because use
            // closes the zip afterwards.
            File(path).isFile -> ZipFile(path).use { zip -> zip.getEntry(MANIFEST)?.let { zip.getInputStream(it).readBytes().inputStream() } }
            else -> File(path, MANIFEST).takeIf { it.exists() }?.inputStream()
        }
    }

    override fun doFinish(e: TaskEvent) {
        val info = info ?: return
        if (!isSuccess) return
        Platform.getMainThreadController().runOnUiThread {
            // Checked again at put time, so an info already in the collection for this id is kept.
            if (!LandscapeInfoCollection.has(landscapeId)) LandscapeInfoCollection.put(info)
        }
    }

    companion object {
        const val MANIFEST = "manifest.json"
    }
}
