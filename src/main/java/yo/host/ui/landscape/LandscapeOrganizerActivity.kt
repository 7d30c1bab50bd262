/*
 * Shows landscapes as plain text rows, grouped under bold category headings, in one LinearLayout.
 * doCreate takes the home location's landscape id, shares params with AuthorLandscapeRepository
 * and starts the showcase loading. It then calls load, which reads the user's own and imported
 * landscapes on the IO dispatcher and rebuilds the list on the main thread. Showcase results,
 * removals, imports and editor returns all end in a full rebuild. The card model lives in a
 * private ViewModelStore, so only one card exists at a time.
 */
package yo.host.ui.landscape

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.landscape.catalog.LandscapeCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.coroutines.AppCoroutines
import lib.android.ui.ActivityController
import lib.android.ui.BaseActivity
import m.d.editor.PhotoEditorActivity
import rs.lib.mp.locale.Translator
import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.card.CardState
import yo.host.ui.landscape.card.CardViewModel
import yo.host.ui.landscape.card.HeaderViewHolder
import yo.host.ui.landscape.fileinfo.LandscapeInfoReader
import yo.host.ui.landscape.repository.AuthorLandscapeRepository
import yo.host.ui.landscape.repository.ImportedLandscapeRepository
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationInfoCache

/**
 * The landscape organizer: the categories of the user's own, imported, native and server
 * landscapes. A landscape opens its card; a free landscape, or any once the full version is
 * unlocked, can be chosen there for the home location, and the result carries its id back.
 */
class LandscapeOrganizerActivity : BaseActivity<ActivityController>(Host.getInstance().initTask) {
    /**
     * Shared with AuthorLandscapeRepository; its landscapeId starts as the home location's
     * landscape and changes on select.
     */
    private val params = LandscapeOrganizerParams()
    /**
     * Assigned in doCreate, which must run before doDestroy touches it.
     */
    private lateinit var showcase: ShowcaseViewItemRepository
    /**
     * Holds only the open card's CardViewModel, and is cleared before each new card and on
     * destroy.
     */
    private val cardStore = ViewModelStore()
    /**
     * Looked up on every access, so it only works after setContentView.
     */
    private val list: LinearLayout get() = findViewById<LinearLayout>(R.id.list)!!

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = getString(R.string.landscapes)
        // The id is null when no home location is cached.
        params.landscapeId = findHome()?.getLandscapeId()
        AuthorLandscapeRepository.setMyOrganizerParams(params)
        showcase = ShowcaseViewItemRepository()
        showcase.loadMore()
        // Each result the showcase publishes rebuilds the whole list.
        showcase.resultLiveData.addFunction { _: Any? -> update() }
        load()
    }

    override fun doDestroy() {
        cardStore.clear()
        showcase.dispose()
    }

    /** Reads the user's own and imported landscapes off the main thread, then shows all. */
    private fun load() {
        // The coroutine runs on the main dispatcher; only the two reads move to IO, so update
        // touches views on the main thread.
        GlobalScope.launch(AppCoroutines.context + Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                AuthorLandscapeRepository.loadInfoAndViewItems()
                ImportedLandscapeRepository.loadImported()
            }
            update()
        }
    }

    private fun update() {
        // Categories are rebuilt from scratch on each call, in order: own, imported, native, then
        // showcase.
        val categories = ArrayList<CategoryViewItem>()
        AuthorLandscapeRepository.provideCategories(categories)
        ImportedLandscapeRepository.provideCategories(categories)
        categories.add(createNativeCategory())
        showcase.provideCategories(categories)
        // Every update redraws all rows, so the earlier rows and their listeners are dropped.
        list.removeAllViews()
        for (category in categories) {
            // The "author" category has its state refreshed, and "recent" takes the imported
            // repository's current list in place of its items.
            when (category.id) {
                "author" -> AuthorLandscapeRepository.updateCategoryState(category)
                "recent" -> category.items = ImportedLandscapeRepository.landscapes
            }
            // An ad category's heading shows the ad string instead of its title.
            addRow(if (category.bannerAdUnitId != null) getString(R.string.ad) else category.title).setTypeface(null, Typeface.BOLD)
            for (item in category.items) {
                // Uses the id when there is no title; a locked premium item titled Valley reads
                // "Valley (" plus the premium string plus ")".
                val text = (item.title ?: item.landscapeId) + if (isLocked(item)) " (" + getString(R.string.premium) + ")" else ""
                val row = addRow(text)
                row.setOnClickListener { openCard(item) }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                if (category.showActions) row.setOnLongClickListener { showActions(item); true }
            }
        }
    }

    private fun addRow(text: String): TextView {
        val view = TextView(this)
        view.text = text
        // The padding is in pixels, not dp.
        view.setPadding(32, 16, 32, 16)
        list.addView(view)
        return view
    }

    /** The landscapes of the program's catalog; those with a trial counter are premium. */
    private fun createNativeCategory(): CategoryViewItem {
        val category = CategoryViewItem("native", Translator.translate("Landscapes"))
        for (catalogItem in LandscapeCatalog.items) {
            // A fresh info is built for each catalog item on every update.
            val info = LandscapeCatalog.createLandscapeInfo("landscape", catalogItem)
            val item = LandscapeViewItem(category.id, info.id)
            item.title = info.manifest?.name
            // A counter of -1 marks a free landscape; any other value, such as 0 or 7, marks it
            // premium.
            item.isPremium = info.getTrialDaysCounter() != -1
            category.items.add(item)
        }
        return category
    }

    /** Shows the landscape's card (cover, photo author, Select) above the list. */
    private fun openCard(item: LandscapeViewItem) {
        // Clearing first disposes the previous card's model, so get creates a new one for this
        // item.
        cardStore.clear()
        val model = ViewModelProvider(cardStore, ViewModelProvider.NewInstanceFactory()).get(CardViewModel::class.java)
        model.landscapeItem = item
        HeaderViewHolder(findViewById<ViewGroup>(R.id.card)!!, object : HeaderViewHolder.HeaderBoundListener {
            override fun onHeaderViewReady(view: View) {
                val cover = view.findViewById<ImageView>(R.id.cover)!!
                val author = view.findViewById<TextView>(R.id.author)!!
                // The cover shows the thumbnail and, later, the card state's bitmap when it has
                // one.
                model.thumbnailListener = { cover.setImageBitmap(it) }
                model.cardState.addFunction { state: CardState? -> state?.bitmap?.let { cover.setImageBitmap(it) } }
                model.photoAuthor.addFunction { name: String? -> author.text = name }
                author.setOnClickListener { model.runCancelAction() }
                view.findViewById<View>(R.id.select)!!.setOnClickListener { select(item) }
            }
        }).bind()
        model.loadCard()
    }

    /** A long press on an own or imported landscape: removal, once confirmed, and Edit for an editable one. */
    private fun showActions(item: LandscapeViewItem) {
        val dialog = AlertDialog.Builder(this).setMessage(R.string.remove_landscape)
            .setPositiveButton(R.string.remove) { _, _ -> remove(item) }
            .setNegativeButton(android.R.string.cancel, null)
        // Edit is offered only for editable items; removal is always offered.
        if (item.isEditable) dialog.setNeutralButton(R.string.edit) { _, _ -> edit(item) }
        dialog.show()
    }

    /** The repository deletes the landscape (its files too); it leaves the list. */
    private fun remove(item: LandscapeViewItem) {
        // The success flag is ignored; the list is rebuilt either way.
        val done = { _: Boolean -> update() }
        // Only the "author" category goes to the own repository; every other category goes to the
        // imported repository.
        if (item.category == "author") AuthorLandscapeRepository.deleteLandscapeAsync(item, done)
        else ImportedLandscapeRepository.deleteLandscapeAsync(item, done)
    }

    /** The photo editor opens on an own landscape; its Done saves it in place. */
    private fun edit(item: LandscapeViewItem) {
        startActivityForResult(Intent(this, PhotoEditorActivity::class.java).putExtra(PhotoEditorActivity.EXTRA_LANDSCAPE_ID, item.landscapeId), REQUEST_EDITOR)
    }

    /**
     * An item is locked when it is premium and the license is not unlimited.
     */
    private fun isLocked(item: LandscapeViewItem) = item.isPremium && !Host.geti().getModel().getLicenseManager().isUnlimited()

    private fun findHome(): LocationInfo? = LocationInfoCache.get(LocationManager.homeId)

    /** Sets the landscape on the home location, unless it is locked. */
    fun select(item: LandscapeViewItem) {
        // A locked landscape shows a toast and the organizer stays open.
        if (isLocked(item)) {
            Toast.makeText(this, R.string.premium_landscape_locked, Toast.LENGTH_SHORT).show()
            return
        }
        params.landscapeId = item.landscapeId
        // Without a home location, nothing is saved, but the id is still returned as the result.
        findHome()?.let {
            it.setLandscapeId(item.landscapeId)
            it.save()
        }
        // MainFragment only checks RESULT_OK; the extra carries the chosen id.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_LANDSCAPE_ID, params.landscapeId))
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.landscape_organizer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val request = when (item.itemId) {
            R.id.import_landscape -> REQUEST_IMPORT
            R.id.new_photo_landscape -> REQUEST_PHOTO
            else -> return super.onOptionsItemSelected(item)
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        // A new photo landscape filters the picker to images, while an import accepts any type.
        startActivityForResult(intent.setType(if (request == REQUEST_PHOTO) "image/*" else "*/*"), request)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from the editor reloads the list, whatever its result code.
        if (requestCode == REQUEST_EDITOR) return load()
        val uri = data?.data
        // A cancelled pick, or a pick without a uri, changes nothing.
        if (resultCode != RESULT_OK || uri == null) return
        // Any other request code that has a picked uri is handled as an import.
        if (requestCode == REQUEST_PHOTO) openPhotoEditor(uri) else importLandscape(uri)
    }

    /** A landscape file the user picked joins the imported ones (Recent), if it is one. */
    fun importLandscape(uri: Uri) {
        // The info is null when the file cannot be read.
        val info = LandscapeInfoReader.getInfoSafe(this, uri)
        if (info == null || !info.isLandscapeFile) {
            Toast.makeText(this, R.string.not_landscape_file, Toast.LENGTH_SHORT).show()
            return
        }
        // The uri string becomes the landscape's id in the source-type record, and load then shows
        // it.
        Host.geti().getModel().getLandscapeHostSettings().setSourceType(uri.toString(), LandscapeHostSettings.LandscapeSourceType.IMPORTED)
        load()
    }

    /** The picture picked for a new photo landscape; the photo editor opens with it. */
    fun openPhotoEditor(uri: Uri) {
        // The editor gets the picked picture as its data; its return comes back under
        // REQUEST_EDITOR.
        startActivityForResult(Intent(this, PhotoEditorActivity::class.java).setData(uri), REQUEST_EDITOR)
    }

    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
        private const val REQUEST_IMPORT = 1
        private const val REQUEST_PHOTO = 2
        /**
         * The code for opening the organizer; its result goes to the calling fragment's
         * onActivityResult, not to this activity.
         */
        private const val REQUEST_ORGANIZER = 3
        private const val REQUEST_EDITOR = 4

        /** Opens the organizer from a screen, which gets the chosen landscape's id back. */
        @JvmStatic
        fun open(fragment: Fragment) {
            fragment.startActivityForResult(Intent(fragment.requireContext(), LandscapeOrganizerActivity::class.java), REQUEST_ORGANIZER)
        }
    }
}
