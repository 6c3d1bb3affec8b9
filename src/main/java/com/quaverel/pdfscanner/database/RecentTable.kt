/*
 * Pairs an integer id with a file path; filePath must be given.
 */
package com.quaverel.pdfscanner.database

import androidx.annotation.Keep

@Keep
data class RecentTable(
    var id: Int = 0,
    var filePath: String,
)
