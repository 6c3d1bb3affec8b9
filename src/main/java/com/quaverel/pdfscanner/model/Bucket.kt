/*
 * Holds a name and the path of one image, with both values fixed once constructed.
 */
package com.quaverel.pdfscanner.model

import androidx.annotation.Keep

@Keep
data class Bucket(
    val name: String,
    val firstImageContainedPath: String
)
