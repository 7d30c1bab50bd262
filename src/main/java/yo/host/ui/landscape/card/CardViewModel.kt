/*
 * Loads the bitmap shown on a landscape card, along with the manifest details that go with it
 * (photo author and whether a night view exists), and publishes them through observable values.
 * loadCard first tries the image from Picasso's cache without network. On a miss, native
 * landscapes show a bundled asset cover and then fetch the high-res cover through CoverLoader,
 * while other landscapes go through LandscapeCardLoader, whose thumbnail result in turn starts the
 * high-res load. landscapeItem must be set before loadCard runs. onCleared tears down the loaders
 * and listeners and recycles the current bitmap.
 */
package yo.host.ui.landscape.card

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.lifecycle.ViewModel

import com.squareup.picasso.NetworkPolicy

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import lib.android.coroutines.AppCoroutines
import base.app.geom.ScaleSize
import app.device.DeviceUtils
import rs.lib.mp.ContextHolder

import rs.lib.mp.Log2
import rs.lib.mp.event.EventListeners
import rs.lib.mp.event.ObservableValue

import yo.host.image.PicassoUtil
import yo.host.image.awaitBitmap
import yo.host.ui.landscape.fileinfo.CoverLoader
import yo.host.ui.landscape.fileinfo.ThumbnailSize
import yo.host.ui.landscape.fileinfo.thumbnail.LandscapeCardLoader
import yo.host.ui.landscape.view.LandscapeViewItem

import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

import app.landscape.catalog.LandscapeCatalog

class CardViewModel: ViewModel() {
    /**
     * Called with the initial card bitmap.
     */
    var thumbnailListener: ((Bitmap) -> Unit)? = null
    /**
     * Set to true by loadCard, and back to false when a card bitmap or a null thumbnail arrives;
     * loadCard throws while it is still true.
     */
    val isLoading = ObservableValue(false)
    val cardState = ObservableValue<CardState?>(null)
    @JvmField
    val photoAuthor = ObservableValue<String?>(null)
    @JvmField
    val hasNightView = ObservableValue(false)
    /**
     * Assigned only by applyManifest, and only when the default view names a photo author;
     * runCancelAction then opens that photo's URL.
     */
    private var cancelAction: (() -> Unit)? = null
    private val coverLoader = CoverLoader()
    lateinit var landscapeItem: LandscapeViewItem
    private var viewModelJob: Job? = null
    private val landscapeCardLoader = LandscapeCardLoader(getAppContext())
    private val thumbnailSizeLazy: Int by lazy {  // This is a 'function' that will calculate the size only once when you access it
        ThumbnailSize.calculate(getAppContext());
    }
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    /**
     * A non-null thumbnail goes to the listener and is then replaced by a high-res load of the
     * same item; null ends loading and leaves the card with no state.
     */
    private val thumbnailObserver = EventListeners.create<Bitmap?> { thumbnail ->
        Log2.debug("CardViewModel", "onThumbnailLoadResult: $thumbnail")
        if (thumbnail != null) {
            thumbnailListener?.invoke(thumbnail)
            loadHighResCard(landscapeItem)
        }
        else {
            setLoading(false)
            cardState.value = null
        }
    }

    init {
        landscapeCardLoader.thumbnailSize = ScaleSize(thumbnailSizeLazy, thumbnailSizeLazy)
        landscapeCardLoader.loadedEvent.add(thumbnailObserver)
        // Mirrors CoverLoader's loading flag into isLoading; checkNotNull throws if the event
        // carries null.
        coverLoader.loading.add(EventListeners.create { isLoading ->
            setLoading(checkNotNull(isLoading))
        })
        // The card state is set even when the bitmap is null, so observers see a finished load
        // either way.
        coverLoader.ready.add(
            EventListeners.create { bitmap ->
                Log2.debug("CardViewModel", "onLoadingFinished: ok=${bitmap != null}")
                setLoading(false)
                cardState.value =
                    CardState(
                        bitmap = bitmap
                    )
            })
    }

    private fun getAppContext(): Context = ContextHolder.getContext()

    /**
     * Clears the finish handlers before cancelling, so if cancelling fires the finish signal, the
     * handler set up in startManifestLoad does not run for this task.
     */
    private fun cancelManifestLoad() {
        manifestLoadTask?.let { task ->
            task.onFinishSignal.clear()
            task.cancel()
            manifestLoadTask = null
        }
    }



    /**
     * For native ids the info is read synchronously from the collection, and nothing is applied if
     * it is absent; every other id fetches its manifest asynchronously.
     */
    private fun loadLandscapeInfo() {
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            startManifestLoad()
            return
        }

        val landscapeInfo = LandscapeInfoCollection.get(landscapeItem.landscapeId)
        if (landscapeInfo != null) {
            applyManifest(landscapeInfo)
        }
    }

    private fun startManifestLoad(): LandscapeManifestLoadTask {
        // Only one manifest task may exist at a time; starting another before the first finishes
        // or is cancelled throws.
        check(manifestLoadTask == null) { "Manifest load task already created" }
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.once(EventListeners.create { _ ->
            if (task.isSuccess) {
                // Info already on the item is kept; only an empty slot is filled.
                LandscapeInfoCollection.get(landscapeItem.landscapeId)?.let { landscapeInfo ->
                    if (landscapeItem.landscapeInfo == null) {
                        landscapeItem.landscapeInfo = landscapeInfo
                    }
                    applyManifest(landscapeInfo)
                }
            }

            // Reset whether or not the load succeeded, so a later loadCard can start a new task.
            manifestLoadTask = null
        })

        manifestLoadTask = task
        task.start()
        return task
    }

    private fun applyManifest(landscapeInfo: LandscapeInfo) {
        // Throws if the info carries no manifest.
        val photoAuthor = landscapeInfo.manifest!!.defaultView.photoAuthor
        this.photoAuthor.value = photoAuthor

        if (!photoAuthor.isNullOrEmpty()) {
            val photoUrl = landscapeInfo.manifest!!.defaultView.photoUrl
            cancelAction = {
                DeviceUtils.openUrl(photoUrl)
            }
        }

        val hasNightView = landscapeInfo.manifest!!.hasView(LandscapeViewInfo.ID_NIGHT)
        this.hasNightView.value = hasNightView
    }

    private fun setLoading(b: Boolean) {
        // Equal values are skipped, so observers and the log see only real changes.
        if (b == isLoading.value) return
        isLoading.value = b
        Log2.debug("CardViewModel", "setIsLoading: ${b}")
    }


    fun loadCard() {
        Log2.debug("CardViewModel", "loadCard: ${landscapeItem.landscapeId}")
        if (isLoading.value == true) throw IllegalStateException("Already loading")
        setLoading(true)
        loadLandscapeInfo()
        val landscapeId = landscapeItem.landscapeId
        // Remote ids map to a file URI inside the landscape's local dir; local and content ids
        // skip the cache attempt and go straight to the card loader; native ids use CoverLoader's
        // path; any other id throws.
        val path = (if (LandscapeInfo.isRemote(landscapeId)) {
            val remoteCoverUrl = PhotoLandscapeView.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
            val dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
            val fileName = Uri.parse(remoteCoverUrl).lastPathSegment ?: throw IllegalStateException("Required value was null.")
            val remoteCoverPath = File(dir, fileName)
            Uri.fromFile(remoteCoverPath).toString()
        }
        else if (LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)) {
            landscapeCardLoader.loadCover(landscapeItem)
            return
        }
        else if (LandscapeInfo.isNative(landscapeId))
            CoverLoader.pathFor(landscapeItem)
        else null) ?: throw IllegalStateException("Required value was null.")

        // The job is kept so onCleared can cancel it; results are applied on the main thread.
        viewModelJob = GlobalScope.launch(AppCoroutines.baseContext + Dispatchers.Main) {
            val bitmap = performOfflineImageLoad(path)
            // A cache hit completes the card at once, flagged isOfflineLoaded, and no high-res
            // load follows.
            if (bitmap != null) {
                setLoading(false)
                cardState.value =
                    CardState(
                        bitmap = bitmap,
                        isOfflineLoaded = true
                    )
            }
            else {
                // The high-res load starts even when the asset cover fails to load.
                if (LandscapeInfo.isNative(landscapeId)) {
                    val bitmap = loadNativeCoverFromAssets(landscapeId)
                    if (bitmap != null) {
                        thumbnailListener?.invoke(bitmap)
                    }
                    loadHighResCard(landscapeItem)
                } else {
                    landscapeCardLoader.loadCover(landscapeItem)
                }
            }
        }
    }

    fun loadHighResCard(landscapeItem: LandscapeViewItem) {
        Log2.debug("CardViewModel", "loadHighResCard:")

        // Skipped while CoverLoader is busy, which keeps the thumbnail path and the native path
        // from starting a second load.
        if (coverLoader.loading.value == true) {
            Log2.debug("CardViewModel", "loadHighResCard: already loading")
            return
        }

        coverLoader.load(landscapeItem)
    }

    /**
     * Pending work is cancelled before the loaders are disposed; listeners are removed before the
     * bitmap is recycled and the state is nulled, so no observer is notified of either.
     */
    override fun onCleared() {
        cancelManifestLoad()
        viewModelJob?.cancel()
        viewModelJob = null
        landscapeCardLoader.loadedEvent.removeAll()
        landscapeCardLoader.clear()
        thumbnailListener = null
        
        coverLoader.dispose()
        this.isLoading.removeAllListeners()
        this.cardState.removeAllListeners()
        this.cardState.value?.bitmap?.let { bitmap ->
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        this.cardState.value = null
        this.photoAuthor.removeAllListeners()
        this.hasNightView.removeAllListeners()
    }

    /**
     * Builds the asset path from the id with its catalog prefix removed; Picasso's get blocks, so
     * it runs on the IO dispatcher.
     */
    private suspend fun loadNativeCoverFromAssets(landscapeId: String): Bitmap? {
        val id = LandscapeCatalog.getLandscapeIdWithoutPrefix(landscapeId)
        val imageUrl = "file:///android_asset/landscape/cover/$id.jpg"
        val bitmap =
            withContext(Dispatchers.IO) {
                PicassoUtil.instance.load(imageUrl).get()
            }

        return bitmap
    }

     fun runCancelAction() {
       cancelAction?.invoke()
    }

    fun updateFromInfo(landscapeInfo: LandscapeInfo) {
        applyManifest(landscapeInfo)
    }

    /**
     * Detaches the thumbnail callback and stops any pending manifest load, but leaves the image
     * loads running.
     */
    fun clearThumbnailListener() {
        thumbnailListener = null
        cancelManifestLoad()
    }


    // Loads the image from Picasso's cache only, without network access;
    // returns the resulting bitmap
    private suspend fun performOfflineImageLoad(uri: String): Bitmap? {
        // Returns null on a cache miss, which sends loadCard down its network or asset paths.
        return withContext(Dispatchers.IO) {
            val picasso = PicassoUtil.instance
            val _load = picasso.load(uri)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
            _load.awaitBitmap()
        }
    }
}
