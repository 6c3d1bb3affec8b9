package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ui_models

import android.graphics.Bitmap
import com.xiaopo.flying.sticker.Sticker

/** One page being edited: its bitmap and its stickers with their stored transforms. */
class EditingModel {
    lateinit var bitmap: Bitmap
    var stickers = ArrayList<StickerModel>()

    /** A sticker and where it sits in a view of widthView x heightView. */
    class StickerModel {
        lateinit var sticker: Sticker
        lateinit var idSticker: String
        var scaleX = 1f
        var scaleY = 1f
        var tX = 0f
        var tY = 0f
        var stiWidth = 0f
        var stiHeight = 0f
        var currentAngle = 0f
        var widthView = 0
        var heightView = 0
        var isFlippedHorizontal = false
        var isFlippedVertical = false
        var hasPosition = false
    }
}

/** One filter preview. */
class FilterSamplesModel(val bitmap: Bitmap, val name: String)
