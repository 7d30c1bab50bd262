package yo.lib.gl.stage.landscape

import yo.app.landscape.catalog.NativeLandscapeView
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

/**
 * Makes the load task of a landscape by its id; an id it does not know gives no landscape.
 */
object LandscapeLoadTaskFactory {
    @JvmStatic
    fun build(yostage: YoStage, landscapeId: String?): LandscapeLoadTask {
        val task = LandscapeLoadTask(yostage, landscapeId)
        when {
            // No id: only the stage textures load and landscape stays null.
            landscapeId == null -> {}
            landscapeId == SkyLandscape.ID -> task.create = { SkyLandscape(yostage) }
            // The catalog's landscapes, with their land
            LandscapeInfo.isNative(landscapeId) -> {
                // A native id missing from the collection gets no create, so landscape stays null.
                val info = LandscapeInfoCollection.get(landscapeId) ?: return task
                // Built before the load runs, so its land task joins the same load.
                val landscape = checkNotNull(info.landscapeClass).newInstance()
                landscape.init(yostage, info)
                task.add((landscape.getView() as NativeLandscapeView).landTask)
                task.create = { landscape }
            }
            // Photo landscapes: their manifest (a server landscape's files are downloaded first), then the photo
            LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId) ||
                    LandscapeInfo.isAssetsUrl(landscapeId) || LandscapeInfo.isRemote(landscapeId) -> {
                val manifestTask = LandscapeManifestLoadTask(landscapeId)
                var landscape: PhotoLandscape? = null
                // The photo task is added to the load while it runs, once the manifest is known.
                manifestTask.onFinishSignal.once {
                    val info = manifestTask.info
                    if (manifestTask.isSuccess && info != null) {
                        landscape = PhotoLandscape().also {
                            it.init(yostage, info)
                            task.add((it.getView() as PhotoLandscapeView).photoTask)
                        }
                    }
                }
                task.add(manifestTask)
                // Read at the end of the load; it stays null when the manifest failed.
                task.create = { landscape }
            }
        }
        return task
    }
}
