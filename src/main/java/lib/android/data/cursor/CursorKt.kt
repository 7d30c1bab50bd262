package lib.android.data.cursor

import android.database.Cursor

/** The string in the named column of the current row, or null when there is no such column. */
fun Cursor.getStringByName(name: String): String? {
    val index = getColumnIndex(name)
    // getColumnIndex gives -1 for a missing column, so no read is attempted then.
    return if (index < 0) null else getString(index)
}
