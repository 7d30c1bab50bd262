/*
 * Tests the ImportedLandscapeRepository and AuthorLandscapeRepository objects, each given a
 * contextProvider lambda before use. The first test lists two .ylp files from the imported folder,
 * deletes one asynchronously, and checks the disk, the remaining list and the single change event.
 * The second test puts a landscape in the old files/landscape folder and points a cached location
 * at it. It checks that the loaded item has the id under the author folder, that the location's
 * landscape id is rewritten to it, and that the category asks for the storage permission.
 */
package yo.host.ui.landscape.repository

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.waitFor
import yo.host.Host
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.organizer.list.events.LandscapeEvent
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.skyeraser.core.PhotoLandscapeHelper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LandscapeRepositoriesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun importedLandscapesAreListedAndDeleted() {
        // Must be set before the repository touches storage.
        ImportedLandscapeRepository.contextProvider = { context }
        // Two .ylp files are placed in the getStoragePath(4) folder for the repository to list.
        val dir = File(PhotoLandscapeHelper(context).getStoragePath(4))
        dir.mkdirs()
        File(dir, "a.ylp").writeText("a")
        File(dir, "b.ylp").writeText("b")

        val items = ImportedLandscapeRepository.loadImported()
        assertEquals(2, items.size)
        // Loaded items are marked imported, and none starts out selected.
        assertTrue(items.all { it.isImported && !it.isSelected })
        assertTrue(ImportedLandscapeRepository.isImported(items[0].landscapeId))
        // A file path outside the folder is not counted as imported.
        assertFalse(ImportedLandscapeRepository.isImported("file:///elsewhere/a.ylp"))

        val events = ArrayList<LandscapeEvent>()
        // Registered before the delete, so the removal event is captured.
        ImportedLandscapeRepository.landscapeChanges.addListener(object : EventListener<LandscapeEvent> {
            override fun onEvent(e: LandscapeEvent?) { events.add(e!!) }
        })
        var result: Boolean? = null
        val removed = items[1]
        // The callback receives the outcome, and waitFor polls until it has been called.
        ImportedLandscapeRepository.deleteLandscapeAsync(removed) { result = it }
        waitFor { result != null }

        assertEquals(true, result)
        assertFalse(File(removed.landscapeId.removePrefix("file://")).exists())
        assertEquals(listOf(items[0]), ImportedLandscapeRepository.landscapes)
        // Exactly one event, whose index 1 is the removed item's former position.
        assertEquals(1, events.single().index)
        assertEquals(removed, events.single().item)
    }

    @Test
    fun authorLandscapesAreMigratedAndListed() {
        Host.create(context)
        val oldDir = File(context.filesDir, "landscape")
        oldDir.mkdirs()
        val oldId = "file://" + File(oldDir, "mine.ylp").apply { writeText("m") }.path
        val newId = "file://" + File(PhotoLandscapeHelper(context).getStoragePath(1), "mine.ylp").path
        // The location still points at the old id; the last assertion expects it rewritten to the
        // new one.
        val location = LocationInfo("author-test", "Place").apply { landscapeId = oldId }
        LocationInfoCache.put(location)
        AuthorLandscapeRepository.contextProvider = { context }
        // These params name newId, and the item for it is expected to be checked.
        AuthorLandscapeRepository.setMyOrganizerParams(LandscapeOrganizerParams(newId))

        var items: List<yo.host.ui.landscape.view.LandscapeViewItem>? = null
        // Loads on a separate thread; the wait also requires the repository to find the item by
        // its new id.
        Thread { items = AuthorLandscapeRepository.loadInfoAndViewItems() }.start()
        waitFor { items != null && AuthorLandscapeRepository.getLandscapeItem(newId) != null }

        val item = items!!.single()
        assertEquals(newId, item.landscapeId)
        assertTrue(item.checked && item.isEditable && item.isDeletable)
        assertTrue(AuthorLandscapeRepository.isMyLandscape(newId))
        assertEquals(newId, location.landscapeId)
        // no storage permission: the category asks for it
        val category = AuthorLandscapeRepository.addCategories(ArrayList()).single()
        // Without the storage permission the single author category shows the permission prompt,
        // not the denied state.
        assertTrue(category.showPermission && !category.isPermissionDenied)
    }
}
