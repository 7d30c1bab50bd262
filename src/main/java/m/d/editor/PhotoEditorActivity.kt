package m.d.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import m.d.crop.BaseFragment
import m.d.crop.CropFragmentLite
import m.d.loader.HorizonLevelLoader
import m.d.loader.PhotoAndMaskLoader
import yo.host.Host
import yo.host.ui.landscape.LandscapeHostSettings
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.skyeraser.core.BackupStorage
import yo.skyeraser.core.PhotoCore
import yo.skyeraser.core.PhotoData
import yo.skyeraser.core.PhotoLandscapeHelper
import java.io.File

/**
 * The photo editor: makes an own photo landscape from a picture (the intent's data), or edits an
 * own one again ([EXTRA_LANDSCAPE_ID]). PhotoAndMaskLoader loads the photo and mask, then the crop
 * step (mode 3) and the blur step (mode 4) run, each leaving on its Done; then HorizonLevelLoader
 * sets the horizon from the mask, and photo, mask and manifest are saved where
 * PhotoLandscapeHelper keeps own landscapes. The mask goes to BackupStorage when the editor stops,
 * so that an editor made again restores it.
 */
class PhotoEditorActivity : AppCompatActivity(), PhotoMaskContract {
    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
        private const val MODE_CROP = 3
        private const val MODE_BLUR = 4
    }

    private val photoCore by lazy { PhotoCore(this) }
    private var coreListener: PhotoCore.Listener? = null
    private lateinit var data: PhotoData
    private var step = MODE_CROP

    override fun onCreate(savedInstanceState: Bundle?) {
        // The step is shown again once the photo has loaded, so the fragments are not restored.
        super.onCreate(null)
        val landscapeId = intent.getStringExtra(EXTRA_LANDSCAPE_ID)
        val dir = landscapeId?.let { File(it.removePrefix("file://")) } ?: File(filesDir, "editor")
        // Saved state comes first, so a recreated editor keeps its manifest edits instead of
        // reading the file again.
        val manifest = when {
            savedInstanceState != null -> LandscapeManifest().apply { deserialize(savedInstanceState.getString("manifest")!!) }
            landscapeId != null -> File(dir, "manifest.json").inputStream().use { LandscapeManifest.loadJson(it) }
            else -> {
                dir.mkdirs()
                // A new picture needs intent.data; it is copied over any photo.jpg left in the
                // editor folder.
                contentResolver.openInputStream(intent.data!!)!!.use { input -> File(dir, "photo.jpg").outputStream().use { input.copyTo(it) } }
                LandscapeManifest().apply { type = "picture"; defaultView.blurRadius = 0f }
            }
        }
        data = PhotoData(LandscapeInfo("file://" + dir.path).also { it.localPath = dir.path; it.manifest = manifest })
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step")
            // Recreated: the mask is restored from the BackupStorage copy written in onStop.
            data.hasBackup = true
        } else if (landscapeId != null) {
            // A new picture has no mask yet; one is made once the photo has loaded.
            data.mask = BitmapFactory.decodeFile(File(dir, "mask.png").path)
        }
        supportFragmentManager.addOnBackStackChangedListener {
            // Zero entries means the shown step popped itself on Done; a push only raises the
            // count and is ignored.
            if (supportFragmentManager.backStackEntryCount == 0) {
                if (step == MODE_CROP) {
                    step = MODE_BLUR
                    showStep(m.d.crop.CropFragment())
                } else {
                    LoaderManager.getInstance(this).initLoader(1, null, horizonCallbacks)
                }
            }
        }
        // Ids 0 and 1 keep the two loads apart; initLoader reuses a loader already under an id.
        LoaderManager.getInstance(this).initLoader(0, null, photoCallbacks)
    }

    private val photoCallbacks = object : LoaderManager.LoaderCallbacks<PhotoData?> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<PhotoData?> =
            PhotoAndMaskLoader(this@PhotoEditorActivity).apply { setPhotoData(data) }

        override fun onLoadFinished(loader: Loader<PhotoData?>, result: PhotoData?) {
            // A failed load ends the editor with no result.
            if (result == null) return finish()
            data = result
            if (data.mask == null) data.mask = upperHalfMask(data.photo)
            showStep(if (step == MODE_CROP) CropFragmentLite() else m.d.crop.CropFragment())
        }

        override fun onLoaderReset(loader: Loader<PhotoData?>) {}
    }

    private val horizonCallbacks = object : LoaderManager.LoaderCallbacks<Any?> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any?> =
            HorizonLevelLoader(this@PhotoEditorActivity).apply { setPhotoData(data) }

        override fun onLoadFinished(loader: Loader<Any?>, result: Any?) = save()

        override fun onLoaderReset(loader: Loader<Any?>) {}
    }

    /** The editor has no step that draws the sky: a new picture's mask marks its upper half as sky. */
    private fun upperHalfMask(photo: Bitmap): Bitmap {
        val mask = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
        // Example: for an 800x600 photo, rows 0 to 299 are white; a new bitmap starts transparent,
        // so the lower half stays unmarked.
        Canvas(mask).drawRect(0f, 0f, mask.width.toFloat(), mask.height / 2f, Paint().apply { color = Color.WHITE })
        return mask
    }

    private fun showStep(fragment: BaseFragment) {
        // Each step is one back-stack entry, so its Done pop brings the count back to zero.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit()
    }

    /** Writes the landscape (a new folder for a new picture), hands the program's info of it the new manifest, and gives its id back. */
    private fun save() {
        val info = data.landscapeInfo
        var dir = File(info.localPath!!)
        // A new picture gets a fresh folder named by the current time; an edited landscape is
        // written in place. copyTo makes the folder and throws if photo.jpg already exists there.
        if (!intent.hasExtra(EXTRA_LANDSCAPE_ID)) {
            val photo = File(dir, "photo.jpg")
            dir = File(PhotoLandscapeHelper(this).getStoragePath(1), System.currentTimeMillis().toString())
            photo.copyTo(File(dir, "photo.jpg"))
        }
        File(dir, "mask.png").outputStream().use { data.mask.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "manifest.json").outputStream().use { info.manifest!!.saveJson(it) }
        val id = "file://" + dir.path
        // Only a landscape already in the collection gets the new manifest; an unknown id is left
        // alone.
        LandscapeInfoCollection.get(id)?.manifest = info.manifest
        Host.geti().getModel().getLandscapeSettings().setSourceType(id, LandscapeHostSettings.LandscapeSourceType.MY)
        setResult(RESULT_OK, Intent().putExtra(EXTRA_LANDSCAPE_ID, id))
        finish()
    }

    /** Back leaves the editor without saving; the steps leave only through their Done. */
    override fun onBackPressed() = finish()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("step", step)
        // onCreate prefers this over manifest.json, so unsaved edits survive recreation.
        outState.putString("manifest", data.landscapeInfo.manifest!!.serializeToString())
    }

    override fun onStop() {
        super.onStop()
        // The mask is null until the first load fills it; nothing is backed up then.
        data.mask?.let { BackupStorage.getInstance(this).saveBitmap("mask", it) }
    }

    /** The photo data as the edit leaves it, mirrored when flipped; the steps edit it in place. */
    override fun applyEdit(mode: Int, flipped: Boolean, callback: PhotoMaskContract.PhotoCallback) {
        // Unflipped, the live data is handed out, so the step's edits go straight into it.
        if (!flipped) return callback.onPhotoData(data)
        val mirror = Matrix().apply { setScale(-1f, 1f) }
        val flip = { b: Bitmap -> Bitmap.createBitmap(b, 0, 0, b.width, b.height, mirror, true) }
        // Flipped, the mirrored bitmaps go into a new PhotoData; data keeps its own photo and
        // mask.
        callback.onPhotoData(PhotoData(data).apply { photo = flip(photo); mask = mask?.let(flip) })
    }

    override fun getCore(): PhotoCore = photoCore

    override fun getPhotoData(): PhotoData = data

    override fun setCoreListener(callback: PhotoCore.Listener) {
        coreListener = callback
    }
}
