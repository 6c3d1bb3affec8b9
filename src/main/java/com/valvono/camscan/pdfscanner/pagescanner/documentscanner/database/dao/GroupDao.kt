package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao

import androidx.lifecycle.LiveData
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups

/** DAO of `groups`; order 1 newest first, 2 oldest first, 3 name A-Z, 4 name Z-A. */
interface GroupDao {
    fun getGroups(order: Int, hideSwiped: Boolean): LiveData<List<Groups>>
    fun insert(group: Groups)
    fun rename(id: String, name: String): Int
    fun updateIcon(id: String, icon: String?): Int
    fun getGroup(id: String): Groups?
    fun delete(id: String): Int
}
