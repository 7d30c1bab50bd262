/*
 * Loads one image from an asset path, a file path or an Android raw resource into a TextureBase on
 * a worker thread, then hands the outcome back on the task's thread controller. doStart runs on
 * the GL thread, registers the task with BitmapManager and starts a BitmapLoader thread. The
 * loader picks a PNG route or a BitmapFactory route and posts onLoadFinish with a texture or an
 * RsError. onLoadFinish releases the texture on cancel or error, tells BitmapManager the task
 * finished in every branch, and on success exposes the texture through getBitmap only while done()
 * runs.
 */
package rs.lib.android.bitmap

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import rs.lib.mp.Analytics
import rs.lib.mp.Debug
import rs.lib.mp.Gl
import rs.lib.mp.Log
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.RsError
import rs.lib.mp.locale.Translator
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadUtil

/**
 * A path task leaves resourceId at -1; a resource task leaves path null. The key property and both
 * loaders use this to tell the two kinds apart.
 */
class BitmapLoadTask : Task {

    private var path: String? = null
    private var context: Context? = null
    private var resourceId = -1
    /**
     * Set only inside onLoadFinish. After a successful load it is cleared once done() returns, so
     * the texture must be taken from getBitmap during the completion callbacks.
     */
    private var bitmap: TextureBase? = null
    private var loader: BitmapLoader? = null

    constructor(path: String) {
        this.path = path
        name = path
    }

    /**
     * If context is null, loadJava has no source to read and reaches its "Unexpected input"
     * branch.
     */
    constructor(context: Context?, resourceId: Int) {
        this.context = context
        this.resourceId = resourceId
        name = "resource=$resourceId"
    }

    /**
     * Runs on the thread controller through the loader's post. A cancelled task releases any
     * texture under its key and never calls done() or errorFinish().
     */
    private fun onLoadFinish(bitmap: TextureBase?, error: RsError?) {
        val bitmapManager = BitmapManager.INSTANCE
        if (bitmapManager.isDebugLogging()) {
            Log2.debug("BitmapLoadTask.onLoadFinish(), key=$key, cancelled=$isCancelled")
        }
        if (isCancelled) {
            if (bitmap != null) {
                bitmap.release(key)
                if (bitmapManager.isDebugLogging()){
                    // The size uses integer division, so 2048x1024 at 4 bytes per pixel gives
                    // 8388608/1000/1000 = 8 MB.
                    Log2.debug("bitmap released ${bitmap.width}x${bitmap.height}, ${bitmap.width * bitmap.height * 4/1000/1000} MB, path=$path")
                }
            }
            this.bitmap = null
            bitmapManager.onLoadTaskFinish(this)
            return
        }
        this.bitmap = bitmap
        // On error, any texture that was produced is released, and the field is cleared before the
        // error is reported. The manager is told after the error is recorded.
        if (error != null) {
            if (bitmap != null) {
                bitmap.release(key)
            }
            this.bitmap = null
            errorFinish(error)
            bitmapManager.onLoadTaskFinish(this)
            return
        }
        // A null texture with no error is still reported, and the task finishes with an error
        // instead of calling done().
        if (bitmap == null) {
            Log.setParam("myPath", path)
            Log.report(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            bitmapManager.onLoadTaskFinish(this)
            return
        }
        // The manager is notified while the field still holds the texture, then done() runs. The
        // field is cleared afterwards so the task keeps no reference.
        bitmapManager.onLoadTaskFinish(this)

        done()

        this.bitmap = null
    }

    /**
     * Used as the texture key at creation and as the release key. checkNotNull throws
     * IllegalStateException when there is neither a resource id nor a path.
     */
    val key: String
        get() {
            val resId = resourceId
            val key = if (resId != -1) BitmapManager.keyForResource(resId) else checkNotNull(path)
            return key
        }

    /**
     * Must be called on the GL thread. onLoadTaskStart is called before the worker starts, and
     * onLoadFinish later calls onLoadTaskFinish in every branch.
     */
    override fun doStart() {
        Gl.getThreadController().checkThread()
        val bitmapManager = BitmapManager.INSTANCE
        if (bitmapManager.isDebugLogging()) {
            Log2.debug("BitmapLoadTask.doStart(), key=$key")
        }
        bitmapManager.onLoadTaskStart(this)
        val assetManager = Platform.getContext().getAssets()
        loader = BitmapLoader(assetManager, this.path)
        try {
            val thread = Thread(loader)
            thread.start()
        } catch (e: OutOfMemoryError) {
            val s = """
    Looks like too many download threads
    ${ThreadUtil.getThreadsReport()}
    caused by ${Log2.getStackTrace(e)}
    """.trimIndent()
            throw RuntimeException(s)
        }
    }

    /**
     * Runs on its own thread. The result field is written there and read again by the posted
     * onLoadFinish.
     */
    private inner class BitmapLoader(private val assetManager :AssetManager, private val path: String?) : Runnable {
        private var result: TextureBase? = null

        /**
         * Loads the bitmap with BitmapFactory and turns it into a texture.
         */
        private fun loadJava(): TextureBase? {
            var result: TextureBase? = null
            var context: Context?
            try {
                context = this@BitmapLoadTask.context
                var finalPath: String? = path
                var bitmap: Bitmap? = null
                if (finalPath != null) {
                    var isAssets = !finalPath.contains("://") && !finalPath.startsWith("/") // assets is default
                    if (!isAssets && finalPath.startsWith("assets://")) {
                        isAssets = true
                        finalPath = finalPath.substring("assets://".length)
                    }
                    if (isAssets) {
                        bitmap = assetManager.open(finalPath).use { BitmapFactory.decodeStream(it) }
                    }
                    else {
                        bitmap = BitmapFactory.decodeFile(finalPath)
                    }
                }
                else if (context != null && this@BitmapLoadTask.resourceId != -1) {
                    bitmap = context.getResources().openRawResource(this@BitmapLoadTask.resourceId).use { BitmapFactory.decodeStream(it) }
                } else {
                    throw IllegalStateException("Unexpected input, myResourceId=" + this@BitmapLoadTask.resourceId + ", myPath=" + this@BitmapLoadTask.getPath())
                }

                // A null decode gives one of two errors. If the path doesn't exist as a File, the
                // error says the file is missing; otherwise it says the file exists but could not
                // be decoded.
                if (bitmap == null) {
                    if (finalPath != null && !File(finalPath).exists()) {
                        val error = RsError("error", Translator.translate("Landscape load error"))
                        error.setDetails("Bitmap file missing, myPath=$finalPath")
                        throw error
                    }
                    Log2.error("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=$finalPath")
                    val error = RsError("error", Translator.translate("Landscape load error"))
                    error.setDetails("Bitmap is null, but file exists")
                    throw error
                }

                result = TextureUtil.createTexture(bitmap, key, 0xffffff)
                bitmap.recycle()
            } catch (e: IOException) {
                Log2.warning("bitmap not found, path: \"" + path + "\"")
            }

            return result
        }

        //region png

        /**
         * Reads the image size from the PNG header, then loads the pixels into a texture.
         */
        @Throws(IOException::class)
        private fun loadPng(): TextureBase {
            // Opens the source only to read its 24-byte header, then opens it again to load the
            // pixels.
            var isAssets = true
            var finalPath: String? = null
            var inputStream: InputStream? = null
            val header = ByteArray(24)
            try {
                val context = this@BitmapLoadTask.context
                finalPath = path
                if (finalPath != null) {
                    isAssets = !finalPath.contains("://") && !finalPath.startsWith("/") // assets is default
                    if (!isAssets && finalPath.startsWith("assets://")) {
                        isAssets = true
                        finalPath = finalPath.substring("assets://".length)
                    }
                    if (isAssets) inputStream = assetManager.open(finalPath)
                    else inputStream = FileInputStream(File(finalPath))
                } else if (context != null && resourceId != -1) {
                    inputStream = context.getResources().openRawResource(resourceId)
                } else {
                    throw IllegalStateException("Unexpected input, myResourceId=" + resourceId + ", myPath=" + path)
                }

                // The PNG layout places an 8-byte signature, the IHDR length and the "IHDR" tag
                // first, so width sits at bytes 16-19 and height at bytes 20-23.
                inputStream.read(header, 0, 24)
            } catch (e: IOException) {
                Log2.warning("""
    PNG load error, path=${path}, e...
    ${e.message}
    """.trimIndent())
                throw e
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    Log2.warning("""
    PNG load error, path=${path}, e...
    ${e.message}
    """.trimIndent())
                }
            }

            // width and height are stored big-endian in the IHDR chunk
            val x = ((header[16].toInt() and 0xff) shl 24) or ((header[17].toInt() and 0xff) shl 16) or ((header[18].toInt() and 0xff) shl 8) or (header[19].toInt() and 0xff)
            // Example: bytes 00 00 04 00 decode to 1024.
            val y = ((header[20].toInt() and 0xff) shl 24) or ((header[21].toInt() and 0xff) shl 16) or ((header[22].toInt() and 0xff) shl 8) or (header[23].toInt() and 0xff)

            // The bitmap is allocated at the header's size before any pixels are loaded.
            val bitmap = IntBufferBitmap.create(x, y, key)

            if (BitmapManager.INSTANCE.isDebugLogging()) {
                Log2.debug("BitmapManager.LOG, Before create bitmap, path=$path")
            }

            // The PNG route needs a path. run only takes this route for paths ending in ".png", so
            // resource tasks never reach here.
            var p = path ?: throw IllegalStateException("resources without myPath are not supported")

            isAssets = !p.contains("://") && !p.startsWith("/") // assets is default
            if (!isAssets && p.startsWith("assets://")) {
                isAssets = true
                p = p.substring("assets://".length)
            }
            if (isAssets) bitmap.loadFromAsset(assetManager, p)
            else bitmap.loadFromPath(p)

            return bitmap
        }

        //endregion

        /**
         * Loads the bitmap on this thread and reports the result through the task's thread controller.
         */
        override fun run() {
            var error: RsError? = null
            // The suffix check is case-sensitive, so a path ending in ".PNG" goes through
            // loadJava. Resource tasks and all non-PNG paths also go through loadJava.
            val isPng = path != null && path!!.endsWith(".png")
            if (pngEnabled && isPng) {
                try {
                    result = loadPng()
                } catch (e: OutOfMemoryError) {
                    Log.setParam("path", path)
                    Log.setParam("e", e.message)
                    Log.report(OutOfMemoryError("PNG load"))
                    error = RsError("outOfMemory", "Out of memory png load")
                    error.setDetails(e.message)
                    val params = HashMap<String, String?>()
                    params.put("path", path)
                    Analytics.logEvent("bitmap_load_error_oom", params)
                } catch (e: IOException) {
                    if (Debug.enabled) {
                        Log.setParam("path", path)
                        Log.report(IllegalStateException("Bitmap load error"))
                    }
                    error = RsError("error", "Bitmap load error")
                    error.setDetails(e.message)
                    val params = HashMap<String, String?>()
                    params.put("path", path)
                    Analytics.logEvent("bitmap_load_error", params)
                }
            } else {
                try {
                    result = loadJava()
                    if (result == null) error = RsError("error", "Unknown error")
                } catch (e: OutOfMemoryError) {
                    Log2.error("BitmapLoadTask.OutOfMemory", """
     myPath=$path, e...
     ${Log2.getStackTrace(e)}
     """.trimIndent())
                    error = RsError("outOfMemory", "Out of memory")
                } catch (e: RsError) {
                    error = e
                } catch (t: Error) {
                    error = RsError("error", Translator.translate("Error"), t.message)
                }

            }

            // The error is copied into a val so the posted lambda captures a fixed value. result
            // is read from the field when the lambda runs.
            val error2 = error
            getThreadController().post {
                onLoadFinish(result, error2)
            }
        }
    }

    /**
     * Returns null except while a successful onLoadFinish is notifying the manager and running
     * done().
     */
    fun getBitmap(): TextureBase? {
        return bitmap
    }

    fun getPath(): String? {
        return path
    }

    companion object {

        /**
         * A global switch. Setting it to false sends PNG paths through BitmapFactory as well.
         */
        @JvmField
        var pngEnabled = true
    }
}
