/*
 * Pairs a file path with an integer id, which defaults to zero.
 */
package com.quaverel.pdfscanner.database

import androidx.annotation.Keep

@Keep
data class FavouriteTable(
    var id: Int = 0,
    var filePath: String
)
