/*
 * Immutable pairing of a title with an integer icon, defaulting to empty and zero.
 */
package com.quaverel.pdfscanner.model

import androidx.annotation.Keep

@Keep
data class ListPopUpMenu(
    val title: String = "",
    val icon: Int = 0
)
