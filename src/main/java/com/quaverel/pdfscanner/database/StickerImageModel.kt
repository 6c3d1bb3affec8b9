/*
 * Holds one sticker image's position, rotation, size and deleted flag.
 */
package com.quaverel.pdfscanner.database

import androidx.annotation.Keep

/**
 * Size defaults to 300 by 300; both ids have no default.
 */
@Keep
data class StickerImageModel(
    var id: Int,
    var stickerImageId: Int,
    var ImgPath: String = "",
    var x: Float = 0f,
    var y: Float = 0f,
    var top: Float = 0f,
    var left: Float = 0f,
    var rotation: Float = 0f,
    var height: Int = 300,
    var width: Int = 300,
    var isDeleted: Boolean = false,
)
