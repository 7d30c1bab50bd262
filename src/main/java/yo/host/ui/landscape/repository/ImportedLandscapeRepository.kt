/*
 * Keeps the in-memory list of imported landscapes and signals changes to it. loadImported rebuilds
 * the list from the file source (the storage path 4 directory) and then the author source.
 * deleteLandscapeAsync deletes an item on the IO dispatcher, then on the main dispatcher removes
 * it from the list and dispatches a removed event. contextProvider must be set before
 * loadImported, or before isImported takes its fallback path, because both build a
 * PhotoLandscapeHelper from it.
 */
package yo.host.ui.landscape.repository

import android.content.Context
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import lib.android.coroutines.AppCoroutines
import rs.lib.mp.Log2
import rs.lib.mp.event.EventSignal
import rs.lib.mp.locale.Translator
import yo.host.Host
import yo.host.ui.landscape.LandscapeHostSettings
import yo.host.ui.landscape.removal.LandscapeDeleter
import yo.host.ui.landscape.repository.category.CategoryProvider
import yo.host.ui.landscape.organizer.list.events.LandscapeEvent
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.skyeraser.core.PhotoLandscapeHelper

object ImportedLandscapeRepository: CategoryProvider {
    /**
     * Must be assigned before any helper is created, because reading a lateinit property before
     * assignment throws.
     */
    lateinit var contextProvider: () -> Context
    private val landscapeDeleter = LandscapeDeleter()
    private val assetSource = AuthorLandscapeSource("recent")
    private val fileSource = FileLandscapeSource("recent")

    private fun createPhotoLandscapeHelper(): PhotoLandscapeHelper {
        val context = this.contextProvider.invoke();
        return PhotoLandscapeHelper(context)
    }

    /**
     * Appends an empty "recent" category with actions shown and returns the same list instance it
     * was given.
     */
    override fun addRecentItem(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val item = CategoryViewItem("recent", Translator.translate("Recent"))
        item.items = mutableListOf()
        item.isRecent = true
        item.showActions = true
        list.add(item)
        return list
    }

    var landscapes: MutableList<LandscapeViewItem> = mutableListOf()
        private set

    var landscapeChanges = EventSignal<LandscapeEvent>()
        private set

    /**
     * Deletes an imported landscape and reports the result to the callback.
     */
    fun deleteLandscapeAsync(landscapeItem: LandscapeViewItem, callback: (success: Boolean)->Unit) {
        GlobalScope.launch(AppCoroutines.context + Dispatchers.Main) {
            // The index is read before deletion so the removed event reports the item's former
            // position; it is -1 if the item is not in the list.
            val index = landscapes.indexOf(landscapeItem)
            val success = withContext(Dispatchers.IO) {
                landscapeDeleter.deleteLandscape(landscapeItem)
            }
            Log2.log("ImportedLandscapeRepository", "deleteLandscape: " + landscapeItem + " deleted " + success)
            if (success) {
                landscapes.remove(landscapeItem)
                landscapeChanges.dispatch(LandscapeEvent.createRemoved(index, landscapeItem))
            }
            // Runs on the main dispatcher whether or not deletion succeeded, and only after the
            // list and listeners are updated.
            callback.invoke(success)
        }
    }

    fun isImported(landscapeId: String): Boolean {
        val host = Host.geti()
        val hostSettings = host.getModel().getLandscapeHostSettings()
        return if (hostSettings.hasSourceTypes()) {
            hostSettings.isOfSourceType(landscapeId, LandscapeHostSettings.LandscapeSourceType.IMPORTED)
        } else {
            // 4 is the storage of the imported files
            val importedPhotosIdPrefix = "file://" + createPhotoLandscapeHelper().getStoragePath(4)
            landscapeId.contains(importedPhotosIdPrefix)
        }
    }

    fun loadImported(): MutableList<LandscapeViewItem> {
        val startTime = System.currentTimeMillis()
        val dir = File(createPhotoLandscapeHelper().getStoragePath(4))

        val result: MutableList<LandscapeViewItem> = ArrayList()
        // File-based landscapes come before author ones in the resulting order.
        result.addAll(fileSource.loadLandscapes(dir));
        result.addAll(assetSource.loadLandscapes());
        result.forEach {
            it.isImported = true
            it.setSelected(false)
        }
        // Replaces the list instead of merging, so later removal indices refer to this load's
        // order.
        landscapes = result;
        Log2.log("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with " + result.size + " items in " + (System.currentTimeMillis() - startTime) + " ms")

        return result
    }
}
