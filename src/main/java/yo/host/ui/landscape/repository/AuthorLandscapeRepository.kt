/*
 * Keeps the user's own "author" landscapes and supplies the category that shows them in the
 * organizer. contextProvider and setMyOrganizerParams must be called before most methods, since
 * both are lateinit. loadInfoAndViewItems runs any pending migration, loads items from two sources
 * and replaces the shared list and map. updateCategoryState and addCategories then turn that
 * state, storage permission and the organizer params into a CategoryViewItem. deleteLandscapeAsync
 * removes items and reports the change through landscapeEvents. updateLandscapeReferences rewrites
 * migrated ids wherever locations and the wallpaper store them.
 */
package yo.host.ui.landscape.repository

import android.Manifest
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.coroutines.AppCoroutines as CoroutineSupport
import app.device.DeviceUtils
import rs.lib.mp.Log
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.event.EventSignal
import rs.lib.mp.locale.Translator
import rs.lib.mp.util.GeoUtils
import yo.host.Host
import yo.host.ui.landscape.LandscapeHostSettings
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.removal.LandscapeDeleter
import yo.host.ui.landscape.organizer.list.events.LandscapeEvent
import yo.host.ui.landscape.repository.category.CategoryProvider
import yo.host.ui.landscape.view.CategoryItems
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCache as LocationRegistry
import yo.skyeraser.core.PhotoLandscapeHelper
import yo.wallpaper.settings.WallpaperSettings
import java.io.File

object AuthorLandscapeRepository : CategoryProvider {
  private val landscapeDeleter = LandscapeDeleter()
  private val myLandscapesSource = AuthorLandscapeSource("author")
  private val fileLandscapeSource = FileLandscapeSource("author")

  /**
   * Landscape id to item, used by getLandscapeItem. After a load it is swapped on the UI thread,
   * not on the loading thread.
   */
  private var landscapeMap = HashMap<String, LandscapeViewItem>()
  private lateinit var myOrganizerParams: LandscapeOrganizerParams
  /**
   * The same list instance becomes a category's items in updateCategoryState. A later load
   * replaces this reference, so that category keeps the old list until it is updated again.
   */
  private var landscapes = ArrayList<LandscapeViewItem>()
  private val landscapeEvents = EventSignal<LandscapeEvent>()
  /**
   * Set only through setStorageAccess. When true, myLandscapesSource is loaded, and the landscape
   * settings' storage flag counts as permission in addCategories.
   */
  private var storageAccessGranted = false

  /**
   * Must be assigned before any call that checks permissions or builds a PhotoLandscapeHelper.
   */
  lateinit var contextProvider: () -> Context

  /**
   * Puts the selected landscape's item first, then two items with ids "0" and "1". The
   * checkNotNull calls throw IllegalStateException if the id or its info is missing. addCategories
   * calls this only after isLandscapeWithManifest has confirmed both.
   */
  private fun createMyLandscapesCategory(): CategoryViewItem {
    val categoryViewItem = CategoryViewItem("author", Translator.translate("My landscapes"))
    categoryViewItem.visible = true
    categoryViewItem.showActions = false
    categoryViewItem.showPermission = false
    categoryViewItem.isSelectable = false
    categoryViewItem.items = ArrayList()

    val landscapeId = checkNotNull(myOrganizerParams.landscapeId)
    val manifest = checkNotNull(LandscapeInfoCollection.get(landscapeId))
    categoryViewItem.items.add(FileLandscapeSource.create("author", manifest, PhotoLandscapeHelper(contextProvider())))
    for (i in 0..1) {
      categoryViewItem.items.add(CategoryItems.create("author", i.toString()))
    }

    return categoryViewItem
  }

  private fun createNoPermissionCategory(): CategoryViewItem {
    val item = CategoryViewItem("author", Translator.translate("My landscapes"))
    item.visible = true
    item.showActions = true
    item.showPermission = true
    item.isSelectable = false
    item.hasItems = false
    return item
  }

  /**
   * Only the denied flag is set; every other property keeps its CategoryViewItem default.
   */
  private fun createPermissionDeniedCategory(): CategoryViewItem {
    val item = CategoryViewItem("author", Translator.translate("My landscapes"))
    item.isPermissionDenied = true
    return item
  }

  private fun createPhotoLandscapeHelper() = PhotoLandscapeHelper(contextProvider())

  /**
   * Returns false for a null id, for an id that is not the user's own, or when there is no info or
   * it has no manifest.
   */
  private fun isLandscapeWithManifest(landscapeId: String?): Boolean {
    if (landscapeId == null) return false
    if (!isMyLandscape(landscapeId)) return false
    val manifest = LandscapeInfoCollection.get(landscapeId)
    return manifest?.hasManifest() ?: false
  }

  override fun addCategories(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
    // The write permission alone grants access. When storageAccessGranted is true, the
    // storage-enabled setting also grants it.
    var permissionGranted = DeviceUtils.hasPermission(contextProvider(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
    if (storageAccessGranted) {
      permissionGranted = permissionGranted or Host.geti().getModel().getLandscapeSettings().isStorageEnabled()
    }
    // There are three outcomes. With permission and an own landscape that has a manifest, the full
    // category is built. With permission but no such landscape, the denied category is used.
    // Without permission, the category prompts for it.
    val item = if (permissionGranted) {
      if (isLandscapeWithManifest(myOrganizerParams.landscapeId)) {
        createMyLandscapesCategory()
      } else {
        createPermissionDeniedCategory()
      }
    } else {
      createNoPermissionCategory()
    }
    list.add(item)
    return list
  }

  fun deleteLandscapeAsync(landscapeItem: LandscapeViewItem, callback: (success: Boolean) -> Unit) {
    GeoUtils.processMessages()
    // The index is read before deletion because the event reports the removed position; it is -1
    // if the item is not in the list. The coroutine runs on Main, and only the delete itself runs
    // on IO.
    GlobalScope.launch(CoroutineSupport.errorHandler + Dispatchers.Main) {
      val index = landscapes.indexOf(landscapeItem)
      val success = withContext(Dispatchers.IO) {
        landscapeDeleter.delete(landscapeItem)
      }
      Log2.info("AuthorLandscapeRepository", "deleteLandscape: $landscapeItem deleted $success")
      // On failure the list and map stay unchanged and no event is sent. The callback gets the
      // result in both cases.
      if (success) {
        landscapeMap.remove(landscapeItem.landscapeId)
        landscapes.remove(landscapeItem)
        getLandscapeEvents().dispatch(LandscapeEvent.create(index, landscapeItem))
      }
      callback(success)
    }
  }

  fun updateCategoryState(categoryViewItem: CategoryViewItem) {
    categoryViewItem.visible = true
    categoryViewItem.isPermissionDenied = false
    categoryViewItem.items = landscapes
    categoryViewItem.hasItems = categoryViewItem.items.isNotEmpty()
    categoryViewItem.showPermission = true
    categoryViewItem.showActions = true
    // A locked organizer hides actions, items and the permission prompt.
    if (myOrganizerParams.locked) {
      categoryViewItem.showActions = false
      categoryViewItem.hasItems = false
      categoryViewItem.showPermission = false
    }
    // If read permission is already held while storage access is not granted, the permission
    // prompt is hidden.
    if (!storageAccessGranted && DeviceUtils.hasPermission(contextProvider(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
      categoryViewItem.showPermission = false
    }
    // Only the matching item is set to checked here; other items keep the flags set during
    // loading.
    if (myOrganizerParams.landscapeId != null) {
      val item = landscapes.firstOrNull { it.landscapeId == myOrganizerParams.landscapeId }
      if (item != null) {
        item.checked = true
      }
    }

    // These last lines decide the final state. showActions is true unless the organizer is locked,
    // and a locked organizer again ends with actions, items and the prompt all off.
    categoryViewItem.showActions = true
    if (myOrganizerParams.locked) {
      categoryViewItem.showActions = false
      categoryViewItem.hasItems = false
      categoryViewItem.showPermission = false
    }
  }

  fun getLandscapeItem(landscapeId: String): LandscapeViewItem? {
    GeoUtils.processMessages()
    return landscapeMap[landscapeId]
  }

  fun getLandscapeEvents(): EventSignal<LandscapeEvent> {
    return landscapeEvents
  }

  fun isStorageAccessGranted(): Boolean {
    return storageAccessGranted
  }

  fun setMyOrganizerParams(landscapeOrganizerParams: LandscapeOrganizerParams) {
    myOrganizerParams = landscapeOrganizerParams
  }

  fun setStorageAccess(value: Boolean) {
    storageAccessGranted = value
  }

  fun isMyLandscape(landscapeId: String): Boolean {
    val settings = Host.geti().getModel().getLandscapeSettings()
    if (settings.isStorageEnabled()) {
      return settings.isLandscapeOfSource(landscapeId, LandscapeHostSettings.LandscapeSourceType.MY)
    }
    val photoLandscapeHelper = PhotoLandscapeHelper(contextProvider())
    val path = photoLandscapeHelper.getStoragePath(1)
    return landscapeId.startsWith("file://$path")
  }

  fun loadInfoAndViewItems(): List<LandscapeViewItem> {
    GeoUtils.checkNotWorkerThread()
    val start = System.currentTimeMillis()

    // do migration if necessary
    val migrator = LandscapeMigrator()
    // Migration runs on the calling thread before loading. A failed migration is reported, but
    // loading goes on. The id map is applied later on the UI thread.
    if (migrator.isMigrationNeeded()) {
      Log2.info("AuthorLandscapeRepository", "loadInfoAndViewItems: performing migration")
      val ok = migrator.migrate(contextProvider())
      Log2.info("AuthorLandscapeRepository", "loadInfoAndViewItems: finished ok=$ok")
      if (!ok) Log.report(IllegalStateException("Landscape migration failed"))
      val map = migrator.getMigratedIdMap()
      if (map.isNotEmpty()) {
        Platform.getMainThreadController().runOnUiThread {
          updateLandscapeReferences(map)
        }
      }
    }

    val landscapes = ArrayList<LandscapeViewItem>()
    // Items from myLandscapesSource are added only when storage access is granted. Files under
    // storage path 1 are always added.
    if (storageAccessGranted) {
      landscapes.addAll(myLandscapesSource.loadLandscapes())
    }
    landscapes.addAll(fileLandscapeSource.loadLandscapes(File(createPhotoLandscapeHelper().getStoragePath(1))))
    val landscapeMap = HashMap<String, LandscapeViewItem>()
    // Every loaded item has photo mode turned off and is made editable, deletable and given a
    // custom icon. Only the one matching the organizer's landscapeId is checked.
    for (landscape in landscapes) {
      landscape.setPhotoMode(false)
      landscape.isEditable = true
      landscape.isDeletable = true
      landscape.hasCustomIcon = true
      landscape.checked = landscape.landscapeId == myOrganizerParams.landscapeId
      landscapeMap[landscape.landscapeId] = landscape
    }
    // The list is replaced right away, but the map only when the UI thread runs the posted block.
    // Until then, getLandscapeItem still reads the old map.
    this.landscapes = landscapes
    Platform.getMainThreadController().runOnUiThread {
      this.landscapeMap = landscapeMap
    }
    Log2.info("AuthorLandscapeRepository", "loadInfoAndViewItems: finished with ${landscapes.size} items in ${System.currentTimeMillis()-start} ms")
    return landscapes
  }

  /**
   * Replaces each old landscape id that is a key in migratedIdMap with its new id in saved
   * locations, the geolocation and the wallpaper settings.
   */
  fun updateLandscapeReferences(migratedIdMap: Map<String, String>) {
    Log2.debug("updateLandscapeReferences()")
    GeoUtils.processMessages()
    var someLocationChanged = false
    val idList = LocationRegistry.getIds()
    idList.forEach {
      val location = LocationRegistry.findById(it)
      val landscapeId = location.getLandscapeId()
      // Each location whose id is a key gets the new id and is saved on its own.
      if (migratedIdMap.containsKey(landscapeId)) {
        location.setLandscapeId(migratedIdMap[landscapeId])
        Log2.debug("updateLandscapeReferences: updating landscapeId=${landscapeId}, locationId=${it}")
        location.save()
        someLocationChanged = true
      }
    }
    val locationInfo = Host.geti().getModel().getLocationManager()
    val geolocation = locationInfo.getGeoLocationInfo()
    val geoLandscapeId = geolocation.getLandscapeId()
    if (migratedIdMap.containsKey(geoLandscapeId)) {
      geolocation.setLandscapeId(migratedIdMap[geoLandscapeId])
      Log2.debug("updateLandscapeReferences: updating landscapeId=${geoLandscapeId} in geolocation")
      geolocation.apply()
      someLocationChanged = true
    }
    // The location manager is invalidated and applied once, and only if at least one location or
    // the geolocation changed.
    if (someLocationChanged) {
      locationInfo.invalidate()
      locationInfo.apply()
    }

    val wallpaperLandscapeId = WallpaperSettings.getLandscapeId()
    // A null or empty wallpaper id is skipped. The map's values are non-null Strings, so the cast
    // holds once the key is present.
    if (!wallpaperLandscapeId.isNullOrEmpty() && migratedIdMap.containsKey(wallpaperLandscapeId)) {
      WallpaperSettings.setLandscapeId(migratedIdMap[wallpaperLandscapeId] as String)
    }
  }
}
