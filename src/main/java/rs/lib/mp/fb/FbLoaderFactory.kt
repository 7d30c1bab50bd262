package rs.lib.mp.fb

import rs.lib.mp.fbobject.MpResource
import rs.lib.mp.fbobject.MpResourceFactories
import rs.lib.mp.fbobject.MpResourceFactory
import rs.lib.mp.resource.Locator

/**
 * Makes the load tasks of FlatBuffers resources; registers the "FbTextureAtlas" resource.
 */
object FbLoaderFactory {
    init {
        // An object's init runs on its first use, so the atlas factory is only registered after a
        // call such as createLoadTask.
        MpResourceFactories.getMap()["FbTextureAtlas"] =
            MpResourceFactory { MpResource(MpFbTextureAtlas.getRootAsMpFbTextureAtlas(it)) }
    }

    @JvmStatic
    fun createLoadTask(locator: Locator, mpResourceId: String): BinLoadTask = BinLoadTask(locator, mpResourceId)
}
