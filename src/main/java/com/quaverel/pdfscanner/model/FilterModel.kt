/*
 * Holds a name, an optional bitmap and a selection flag, all changeable after construction.
 */
package com.quaverel.pdfscanner.model

import android.graphics.Bitmap

import androidx.annotation.Keep

@Keep
data class FilterModel(
    var name: String = "",
    var bitmap: Bitmap? = null,
    var isSelected: Boolean = false
)
