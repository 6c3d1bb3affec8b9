/*
 * Table-backed provider that setUp registers under the media authority. query() ignores the URI
 * and passes the projection, selection, arguments and sort straight to SQLite. Writes through the
 * provider are no-ops, so rows come only from register(), and the table is shared by every
 * provider instance and test.
 */
package com.quaverel.pdfscanner.lists

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/** The device's media index, which Robolectric lacks: the files a test registers, queried with SQL. */
class MediaIndex : ContentProvider() {
    companion object {
        /**
         * A null path makes an in-memory database that lasts as long as the process.
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE files(_data TEXT, mime_type TEXT)") }

        fun register(path: String) = db.execSQL("INSERT INTO files VALUES(?, 'application/pdf')", arrayOf(path))
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("files", projection, selection, args, null, null, sort)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
