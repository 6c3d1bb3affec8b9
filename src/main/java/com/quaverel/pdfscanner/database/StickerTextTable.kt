package com.quaverel.pdfscanner.database

import android.view.Gravity

import androidx.annotation.Keep

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/**
 * Data class for Text sticker
 */
@Keep
data class StickerTextTable(
    var id: Int=0,
    var stickerTextId: Int,
    var text: String = "",
    var textStructure: Int = 0,
    var gravity: Int = Gravity.TOP or Gravity.START,
    var color: Int = R.color.maintext,
    var x: Float=0f,
    var y: Float=0f,
    var top: Float=0f,
    var left: Float=0f,
    var rotation: Float = 0F,
    var height: Int = 200,
    var width: Int = 200,
    var isDeleted: Boolean=false,
    var isDate: Boolean=false,
    var spinnerPosition: Int = 0
)
