package yo.host.ui.landscape.fileinfo

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import rs.lib.AppLog
import lib.android.data.cursor.getStringByName
import rs.lib.mp.mime.MimeTypes

object LandscapeInfoReader {

    class LandscapeInfo {
        @JvmField
        var name: String = "";
        @JvmField
        var isImage = false;
        @JvmField
        var isLandscapeFile = false;
        @JvmField
        var mimeType: String? = null
    }

    fun getInfoSafe(context: Context, uri: Uri) : LandscapeInfo? {
        try {
            // Documents are read too, but the returned info always comes from the cursor
            if (DocumentFile.isDocumentUri(context, uri)) {
                readDocumentInfo(context, uri)
            }
            return readCursorInfo(context, uri)

        } catch (e: SecurityException) {
            e.printStackTrace()
            AppLog.log("getInfoSafe", "getInfoSafe: error opening $uri");
            AppLog.log("getInfoSafe", "getInfoSafe: error $e");
            return null
        }
        catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // Rethrown only before Android 10
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return null
            }
            throw e
        }
    }

    // достаем инфо из курсора
    private fun readCursorInfo(context: Context, uri: Uri): LandscapeInfo? {
        var name: String? = ""
        var mimeType: String? = null

        val cursor = context.contentResolver.query(uri, null, null, null, null)
        val result = LandscapeInfo()
        // Without a readable row the uri is accepted as it is
        var needHandle = true
        if (cursor != null) {
            //  The query, since it only applies to a single document, will only return
            //  one row. There's no need to filter, sort, or select fields, since we want
            //  all fields for one document.
            if (cursor.moveToFirst()) {
                // Note it's called "Display Name".  This is
                // provided by the document's content provider.
                name = cursor.getStringByName("_display_name")
                mimeType = cursor.getStringByName("mime_type")

                var imageOk = false
                var landscapeOk = false
                if (!name.isNullOrEmpty()) {
                    val lowerCased = name.toLowerCase()
                    // The .yla check wins over image extensions, so a name ends up as at most one
                    // of the two by extension.
                    if (lowerCased.endsWith(".yla")) {
                        result.isLandscapeFile = true
                        landscapeOk = true
                    } else if (lowerCased.endsWith(".jpeg") || lowerCased.endsWith(".jpg") || lowerCased.endsWith(".png")) {
                        result.isImage = true
                        imageOk = true
                    }
                }
                // The mime type can mark a file as a landscape or image even when its name has
                // another extension.
                if ("application/yowindow" == mimeType) {
                    landscapeOk = true
                    result.isLandscapeFile = true
                }

                if (MimeTypes.isImage(mimeType)) {
                    result.isImage = true
                    imageOk = true
                }

                // Without a display name the uri is accepted too
                needHandle = name.isNullOrEmpty() || landscapeOk || imageOk
            }
            // Closed on every path that opened it, including when there is no first row.
            cursor.close()
        }

        if (!needHandle) return null

        // A null display name becomes an empty string, since the name field is non-null.
        result.name = if (name != null) name else ""

        result.mimeType = mimeType

        return result

    }

    private fun readDocumentInfo(context: Context, uri: Uri): LandscapeInfo? {
        //  читаем информацию из документа
        val doc = DocumentFile.fromSingleUri(context, uri)
        // Null or a failed check on the document gives no info.
        if (doc == null || !doc.exists()) return null

        val result = LandscapeInfo()

        val nm = doc.name
        if (nm != null) {
            result.name = nm
            result.mimeType = doc.type

            var isSupported = false
            val lowerCased = result.name.toLowerCase()
            if (lowerCased.endsWith(".yla")) {
                result.isLandscapeFile = true
                isSupported = true
            } else if (lowerCased.endsWith(".jpeg") || lowerCased.endsWith(".jpg") || lowerCased.endsWith(".png")) {
                result.isImage = true
                isSupported = true
            }

            // Only names ending in .yla, .jpeg, .jpg or .png produce a result; the mime type is
            // stored but not checked.
            if (!isSupported)
                return null
            else
                return result
        } else
            return null
    }
}
