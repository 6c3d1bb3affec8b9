/*
 * Groups a folder name with a mutable list of ImageItem entries, both empty by default.
 */
package com.quaverel.pdfscanner.model

import androidx.annotation.Keep
import unnamed.ImageItem

@Keep
data class GalleryFolderModel(
 var folderName: String = "",
 var pathsList: MutableList<ImageItem> = mutableListOf(),
)
