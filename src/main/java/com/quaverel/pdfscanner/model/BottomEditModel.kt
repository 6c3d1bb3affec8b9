package com.quaverel.pdfscanner.model

import androidx.annotation.Keep

/**
 * Helping data class to show Bottom bar Edit Menu list
 */
@Keep
data class BottomEditModel(
    var icon: Int = 0, var name: String = ""
)
