/*
 * Bundles the editing state of one scanned image: source, crop and filter file paths, rotation and
 * flip values, crop corner points, brightness, Contrast and Details levels, text settings and
 * sticker overlays. Every property is mutable and has a default, so an instance can start empty
 * and be filled step by step.
 */
package com.quaverel.pdfscanner.model

import android.graphics.PointF
import android.view.Gravity
import androidx.annotation.Keep
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.database.StickerImageModel
import com.quaverel.pdfscanner.database.StickerTextTable

/**
 * Keep stops code shrinking from removing or renaming this class and its members, so their names
 * stay stable.
 */
@Keep
data class WholeProjectModel(
    var filePath: String = "",
    var cropFilePath: String = "",
    var filterFilePath: String = "",
    var rotationDegree: Int = 0,
    var hFlip: Float = 0.0f,
    var vFlip: Float = 0.0f,
    var filterPosition: Int = 0,
    var pointFs: Map<Int, PointF>? = null,
    var brightness: Int = 100,
    var Contrast: Int = 100,
    var Details: Int = 100,
    var text: String = "",
    var textStructure: Int = 0,
    var gravity: Int = Gravity.TOP or Gravity.START,
    var color: Int = R.color.maintext,
    var stickerTextView: List<StickerTextTable> = ArrayList(),
    var stickerImageView: List<StickerImageModel> = ArrayList(),
    var isDate: Boolean = false,
    var screenShotPath: String = "",
    var currentPosForSticker: Int = 0,
    var freeStyleImgPath: String = "",
    var xRatio: Float = -1f,
    var yRatio: Float = -1f,
    var reqWidth: Int? = -1,
    var reqHeight: Int? = -1,
    var isCorrected: Boolean = false,
    var withoutCropPath: String? = "null",
    var previewImagePath: String? = "null"
)
