/*
 * AppHolder opens one SQLite file on first use, creates the three tables when the file is new, and
 * wraps the connection in AndroidSqlDriver; AppDatabase hands that driver to one DAO per table.
 */
package data.common.shared.app.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.squareup.sqldelight.TransacterImpl
import data.entity.AppdataDao
import data.entity.GroupDao
import data.entity.ShowcaseDao
import rs.lib.mp.ContextHolder

/**
 * The app's database: showcase, showcase groups and file-usage (appdata) tables.
 */
class AppDatabase(driver: AndroidSqlDriver) : TransacterImpl(driver) {
    val showcaseDao = ShowcaseDao(driver)
    val groupDao = GroupDao(driver)
    val appdataDao = AppdataDao(driver)
}

/**
 * Holds the app's one database, opened on first use.
 */
object AppHolder {
    private const val VERSION = 1

    /**
     * The database is opened once, on the first read of this property.
     */
    val database: AppDatabase by lazy {
        // With VERSION 1 and an empty onUpgrade, the tables are created only when the file does
        // not exist yet.
        val helper = object : SQLiteOpenHelper(ContextHolder.getContext(), "app.db", null, VERSION) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE showcase (id INTEGER PRIMARY KEY, timestamp TEXT NOT NULL, group_count INTEGER NOT NULL, " +
                    "reserved INTEGER NOT NULL, version_check_timestamp INTEGER NOT NULL, server_json TEXT NOT NULL)")
                db.execSQL("CREATE TABLE showcase_group (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, " +
                    "showcase_id INTEGER NOT NULL, name TEXT NOT NULL, json TEXT NOT NULL)")
                // path as primary key lets AppdataDao's INSERT OR REPLACE overwrite a path's
                // earlier expiry row.
                db.execSQL("CREATE TABLE appdata (path TEXT PRIMARY KEY, expiration_gmt TEXT NOT NULL)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // writableDatabase creates or opens the file here, running onCreate on the first run.
        AppDatabase(AndroidSqlDriver(helper.writableDatabase))
    }
}
