/*
 * Holds one flat, mutable record of parent, PDF and folder fields, each defaulting to zero, false
 * or empty.
 */
package com.quaverel.pdfscanner.model

import androidx.annotation.Keep

/**
 * Of all the fields, only pdfPath may be null.
 */
@Keep
data class GrandModel(
 var idParent: Int = 0,
 var folderId: Int = 0,
 var pdfPath: String? = "",
 var FirstImagePath: String = "",
 var encryption: Boolean = false,
 var foldersId: Int = 0,
 var folderParentId: Int = 0,
 var folderLastModified: Long = 0,
 var folderName: String = "",
 var foldersSize: Long = 0,
 var folderEncryption: Boolean = false,
 var myfiles: Boolean = false,
 var firstItem: Boolean = false,
)
