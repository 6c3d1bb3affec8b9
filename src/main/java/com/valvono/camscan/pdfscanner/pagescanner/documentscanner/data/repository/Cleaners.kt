package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.data.repository

import android.content.Context
import androidx.room.Room
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.SwipingGroupDao
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.MyDatabase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups

/** Opens its own connection to `docs` for the start-up purge; close() closes it. */
class Cleaner(context: Context) {
    private val db = Room.databaseBuilder(context.applicationContext, MyDatabase::class.java, "docs").build()
    val dao: SwipingGroupDao = db.swipingGroupDao()
    fun close() = db.close()
}

/** Group rows for the purge: the row (PDF or images) and its deletion with its swiped mark. */
class FileRemover(context: Context) {
    private val db = MyDatabase.getInstance(context)
    fun getFileState(id: String): Groups? = db.groupDao().getGroup(id)
    fun delete(id: String): Int = db.groupDao().delete(id).also { db.swipingGroupDao().delete(id) }
}

/** Page image paths of a group. */
class PageRemover(context: Context, @Suppress("UNUSED_PARAMETER") filter: String) {
    private val db = MyDatabase.getInstance(context)
    fun getImagePaths(id: String): List<String>? = db.groupFileDao().getPaths(id)
}
