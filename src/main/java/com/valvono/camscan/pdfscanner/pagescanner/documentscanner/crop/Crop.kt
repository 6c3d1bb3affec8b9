package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.crop

/** Receives the image to crop. */
interface CropListener {
    fun setFilePath(path: String?)
}

/** The last cropped file, returned as "new_uri". */
object ResultData {
    @JvmField
    var newUri: String? = null
}
