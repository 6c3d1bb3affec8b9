package com.quaverel.pdfscanner.presentation.adapter

import android.widget.ImageView
import com.quaverel.pdfscanner.constant.Documentfunction
import java.io.File

/** Decodes the image at [path] upright and shows it in [view] on the main thread. */
fun loadImageCoil(path: String, view: ImageView) {
    val bmp = Documentfunction.makeBitmaps(view.context, File(path))?.let { Documentfunction.rotateImg(path, it) } ?: return
    view.post { view.setImageBitmap(bmp) }
}
