/*
 * Writes compile a statement per call and bind typed values to it; queries collect bound values as
 * strings for rawQuery and wrap the cursor in Rows. Transactions form a chain through the
 * transaction field, each ending by restoring the one it was opened inside.
 */
package data.common.shared.app.database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.db.SqlPreparedStatement

/**
 * SQLDelight's driver over an Android SQLite database: statements with bound values and nested transactions.
 */
class AndroidSqlDriver(private val db: SQLiteDatabase) : SqlDriver {
    /**
     * The innermost open transaction; newTransaction replaces it and endTransaction restores the
     * enclosing one.
     */
    private var transaction: Transacter.Transaction? = null

    override fun execute(identifier: Int?, sql: String, parameters: Int, binders: (SqlPreparedStatement.() -> Unit)?) {
        // Nothing is cached by identifier; the statement is closed in finally even when binding or
        // execution throws.
        val statement = db.compileStatement(sql)
        try {
            binders?.invoke(Statement(statement))
            statement.execute()
        } finally {
            statement.close()
        }
    }

    override fun executeQuery(identifier: Int?, sql: String, parameters: Int, binders: (SqlPreparedStatement.() -> Unit)?): SqlCursor {
        // rawQuery takes only strings, so numbers are bound as their text, and SQLDelight's
        // 1-based indexes shift down: bindLong(1, 42) stores "42" in args[0]. A null value leaves
        // null in its slot.
        val args = arrayOfNulls<String>(parameters)
        binders?.invoke(object : SqlPreparedStatement {
            // A blob has no string form to pass to rawQuery.
            override fun bindBytes(index: Int, bytes: ByteArray?) = throw UnsupportedOperationException("bytes in a query")
            override fun bindLong(index: Int, long: Long?) { args[index - 1] = long?.toString() }
            override fun bindDouble(index: Int, double: Double?) { args[index - 1] = double?.toString() }
            override fun bindString(index: Int, string: String?) { args[index - 1] = string }
        })
        return Rows(db.rawQuery(sql, args))
    }

    override fun newTransaction(): Transacter.Transaction {
        val enclosing = transaction
        // Android nests these calls: the outermost end commits only if every nested level was
        // marked successful.
        db.beginTransaction()
        return object : Transacter.Transaction() {
            override val enclosingTransaction = enclosing

            override fun endTransaction(successful: Boolean) {
                if (successful) db.setTransactionSuccessful()
                db.endTransaction()
                // Restoring the enclosing transaction lets currentTransaction report the outer one
                // again.
                transaction = enclosing
            }
        }.also { transaction = it }
    }

    override fun currentTransaction() = transaction

    override fun close() = db.close()

    private class Statement(private val s: SQLiteStatement) : SqlPreparedStatement {
        override fun bindBytes(index: Int, bytes: ByteArray?) = if (bytes == null) s.bindNull(index) else s.bindBlob(index, bytes)
        override fun bindLong(index: Int, long: Long?) = if (long == null) s.bindNull(index) else s.bindLong(index, long)
        override fun bindDouble(index: Int, double: Double?) = if (double == null) s.bindNull(index) else s.bindDouble(index, double)
        override fun bindString(index: Int, string: String?) = if (string == null) s.bindNull(index) else s.bindString(index, string)
    }

    private class Rows(private val c: Cursor) : SqlCursor {
        override fun next() = c.moveToNext()
        /**
         * NULL is checked first so a NULL column comes out as null rather than a default value.
         */
        override fun getString(index: Int): String? = if (c.isNull(index)) null else c.getString(index)
        override fun getLong(index: Int): Long? = if (c.isNull(index)) null else c.getLong(index)
        override fun getBytes(index: Int): ByteArray? = if (c.isNull(index)) null else c.getBlob(index)
        override fun getDouble(index: Int): Double? = if (c.isNull(index)) null else c.getDouble(index)
        override fun close() = c.close()
    }
}
