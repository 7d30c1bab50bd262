package data.entity

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.db.SqlDriver

/** A stored showcase: its id, GMT timestamp, group count, version check time (ms) and server JSON text. */
data class ShowcaseEntity(val id: Long, val timestamp: String, val groupCount: Long, val reserved: Long, val versionCheckTimestamp: Long, val serverJson: String)

/** A stored showcase group: the group's local state as JSON. */
data class ShowcaseGroupEntity(val id: Long, val groupId: Long, val showcaseId: Long, val name: String, val json: String)

/** A tracked file and the GMT time after which it may be removed. */
data class AppdataEntity(val path: String, val expirationGmt: String)

/** Queries of the showcase table. */
class ShowcaseDao(private val driver: SqlDriver) {
    /**
     * Columns are read by position, so the order must follow the CREATE TABLE statement; !! throws
     * on a NULL.
     */
    fun selectAll(): Query<ShowcaseEntity> = Query(1, mutableListOf(), driver, "SELECT * FROM showcase") {
        ShowcaseEntity(it.getLong(0)!!, it.getString(1)!!, it.getLong(2)!!, it.getLong(3)!!, it.getLong(4)!!, it.getString(5)!!)
    }

    fun deleteAll() = driver.execute(null, "DELETE FROM showcase", 0)

    fun insert(id: Long, timestamp: String, groupCount: Long, reserved: Long, versionCheckTimestamp: Long, serverJson: String) =
        driver.execute(null, "INSERT INTO showcase VALUES (?, ?, ?, ?, ?, ?)", 6) {
            bindLong(1, id); bindString(2, timestamp); bindLong(3, groupCount); bindLong(4, reserved)
            bindLong(5, versionCheckTimestamp); bindString(6, serverJson)
        }
}

/** Queries of the showcase group table. */
class GroupDao(private val driver: SqlDriver) {
    /**
     * Reads by position in CREATE TABLE order, with id first.
     */
    fun selectAll(): Query<ShowcaseGroupEntity> = Query(2, mutableListOf(), driver, "SELECT * FROM showcase_group") {
        ShowcaseGroupEntity(it.getLong(0)!!, it.getLong(1)!!, it.getLong(2)!!, it.getString(3)!!, it.getString(4)!!)
    }

    fun deleteAll() = driver.execute(null, "DELETE FROM showcase_group", 0)

    fun insert(groupId: Long, showcaseId: Long, name: String, json: String) =
        driver.execute(null, "INSERT INTO showcase_group (group_id, showcase_id, name, json) VALUES (?, ?, ?, ?)", 4) {
            bindLong(1, groupId); bindLong(2, showcaseId); bindString(3, name); bindString(4, json)
        }
}

/** Queries of the file-usage table; a path's newer expiry replaces its older one. */
class AppdataDao(private val driver: SqlDriver) {
    fun selectAll(): Query<AppdataEntity> = Query(3, mutableListOf(), driver, "SELECT * FROM appdata") {
        AppdataEntity(it.getString(0)!!, it.getString(1)!!)
    }

    fun insert(path: String, expirationGmt: String) =
        driver.execute(null, "INSERT OR REPLACE INTO appdata VALUES (?, ?)", 2) { bindString(1, path); bindString(2, expirationGmt) }
}
