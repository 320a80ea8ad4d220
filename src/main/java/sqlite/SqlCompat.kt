/*
 * Two Java-static SQL helpers that never touch their database argument: execSQL always throws, and
 * isInTransaction always returns false.
 */
package sqlite

import android.annotation.SuppressLint

import androidx.sqlite.db.SupportSQLiteDatabase

object SqlCompat {

    /**
     * 不支持，始终抛出 UnsupportedOperationException
     */
    @JvmStatic
    fun execSQL(db: SupportSQLiteDatabase?, sql: String, @SuppressLint("ArrayReturn") args: Array<Any?>?) {
        // Thrown before db, sql or args are read, so null arguments behave the same.
        throw UnsupportedOperationException()
    }

    /**
     * 始终返回 false
     */
    @JvmStatic
    fun isInTransaction(db: SupportSQLiteDatabase?): Boolean {
        return false
    }
}
