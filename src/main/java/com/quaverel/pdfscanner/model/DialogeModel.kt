package com.quaverel.pdfscanner.model

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.Keep

/**
 * Helper class for showing different types of ProgressBars
 */
@Keep
data class DialogeModel(
    var dialog: Dialog? = null,
    var total: TextView? = null,
    var remianing: TextView? = null,
    var progress: ProgressBar? = null,
    var heading: TextView? = null,
    var progress1: ProgressBar? = null,
)
