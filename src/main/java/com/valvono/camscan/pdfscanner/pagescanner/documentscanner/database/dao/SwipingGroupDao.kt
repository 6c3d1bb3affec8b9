package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.data.dao.PathProvider
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.SwipingGroups

/** DAO of `swiping_groups`; getGroupNames lists the swiped group ids. */
interface SwipingGroupDao : PathProvider {
    fun insert(group: SwipingGroups)
    fun delete(gId: String): Int
}
