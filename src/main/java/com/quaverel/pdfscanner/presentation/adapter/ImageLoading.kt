package com.quaverel.pdfscanner.presentation.adapter

import android.widget.ImageView
import com.quaverel.pdfscanner.constant.Documentfunction
import java.io.File

/** Decodes the image at [path] upright, with the page's [filter], and shows it in [view] on the main thread. */
fun loadImageCoil(path: String, view: ImageView, filter: Int) {
    val bmp = Documentfunction.makeBitmaps(view.context, File(path))?.let { Documentfunction.setFilter(filter, Documentfunction.rotateImg(path, it)) } ?: return
    view.post { view.setImageBitmap(bmp) }
}
