/*
 * Mutable data class for one PDF entry; every property has a default.
 */
package com.quaverel.pdfscanner.database

import androidx.annotation.Keep

/**
 * Kept through code shrinking.
 */
@Keep
data class PDfModelTable(
    var idParent: Int = 0,
    var folderId: Int = 0,
    var pdfPath: String = "",
    var FirstImagePath: String = "",
    var encryption: Boolean = false,
    var size: Long = 0,
    var idCard: Boolean = false,
    var pdfName: String = ""
)
