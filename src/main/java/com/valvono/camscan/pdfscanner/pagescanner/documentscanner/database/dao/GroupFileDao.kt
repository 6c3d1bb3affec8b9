/*
 * Declares the page queries on group_files, keyed by the owning group for lists and by the page id
 * for single lookups, insertion and deletion.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao

import androidx.lifecycle.LiveData
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles

/** DAO of `group_files`, the pages of the groups. */
interface GroupFileDao {
    fun getFiles(parentId: String): LiveData<List<GroupFiles>>
    fun getPaths(parentId: String): List<String>
    fun getPath(fileId: String): String?
    fun insert(file: GroupFiles)
    fun delete(fileId: String): Int
}
