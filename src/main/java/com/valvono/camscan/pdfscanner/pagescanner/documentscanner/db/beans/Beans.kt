package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans

/** Row of `groups`: a scanned document (image group or PDF). */
class Groups(var id: String, var name: String?, var icon: String?, var date: String?, var isPdf: Boolean, var pdfPath: String?)

/** Row of `group_files`: one page image of a group. */
class GroupFiles(var id: String, var filePath: String?, var parentId: String?)

/** Row of `swiping_groups`: a group swiped away, purged at the next start. */
class SwipingGroups(var gId: String)
