package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.data.dao

/** Ids of the groups swiped away and waiting to be purged. */
interface PathProvider {
    fun getGroupNames(): List<String>
}
