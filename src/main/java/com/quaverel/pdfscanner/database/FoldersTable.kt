/*
 * Describes a folder by its ids, name, modification time and encryption settings, each with a
 * default.
 */
package com.quaverel.pdfscanner.database

import androidx.annotation.Keep

@Keep
data class FoldersTable(
    var folderId: Int = 0,
    var parentId: Int = 0,
    var folderName: String = "",
    var lastModified: Long = 0,
    var encryption: Boolean = false,
    var password: String = ""
)
