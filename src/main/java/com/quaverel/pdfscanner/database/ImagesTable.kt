/*
 * Holds one image's editing state as a mutable record: file paths for the original, cropped,
 * filtered and free-style versions, plus rotation, flips, filter choice, tone levels, four corner
 * points and ratios.
 */
package com.quaverel.pdfscanner.database

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class; corner points and ratios default
 * to -1f, and brightness, contrast and details default to 100.
 */
@Keep
data class ImagesTable(
    var idImagesModel: Int = 0,
    var imagesNo: Int,
    var originalImgPath: String = "",

    var cropImgPath: String = "",
    var filterFilePath: String = "",

    var rotationDegree: Int = 0,

    var hFlip: Float = 0f,
    var vFlip: Float = 0f,
    var filterPosition: Int = 0,
    var brightness: Int = 100,
    var contrast: Int = 100,
    var details: Int = 100,

    var freeStylePath: String = "",
    var x1: Float = -1f,
    var y1: Float = -1f,
    var x2: Float = -1f,
    var y2: Float = -1f,
    var x3: Float = -1f,
    var y3: Float = -1f,
    var x4: Float = -1f,
    var y4: Float = -1f,
    var isCorrected: Boolean = false,
    var xRatio: Float = -1f,
    var yRatio: Float = -1f,
    var reqWidth: Int? = -1,
    var reqHeight: Int? = -1,
)
