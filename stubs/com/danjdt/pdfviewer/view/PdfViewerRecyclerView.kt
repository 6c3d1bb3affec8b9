// Stand-in for danjdt android-pdfviewer's PdfViewerRecyclerView (not served). Pages and their sizes are
// read with OpenPDF; no served library rasterises PDF pages, so each page is a page-sized white bitmap
// carrying the page's text as OpenPDF extracts it.
package com.danjdt.pdfviewer.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.danjdt.pdfviewer.interfaces.OnPageChangedListener
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File

class PdfViewerRecyclerView(context: Context) : RecyclerView(context) {
    private var quality = 1080
    private var zoomEnabled = false
    private var maxZoom = 1f
    private var listener: OnPageChangedListener? = null
    private var page = 0
    private var pageClick: ((Int) -> Unit)? = null
    private var file: File? = null
    private var reader: PdfReader? = null
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val s = (scaleX * d.scaleFactor).coerceIn(1f, maxZoom)
            scaleX = s; scaleY = s
            return true
        }
    })

    init {
        layoutManager = LinearLayoutManager(context)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val first = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() + 1
                if (first > 0 && first != page) {
                    page = first
                    listener?.onPageChanged(first, adapter?.itemCount ?: 0)
                }
            }
        })
    }

    fun setQuality(q: Int) { quality = q }
    fun setZoomEnabled(z: Boolean) { zoomEnabled = z }
    fun setMaxZoom(z: Float) { maxZoom = z }
    fun setOnPageChangedListener(l: OnPageChangedListener) { listener = l }
    /** The app's own addition: the same listener, told of pages as the list scrolls. */
    fun setOnScrollListenerForView(l: OnPageChangedListener) { listener = l }
    /** The app's own addition: a tap on a page gives its 1-based number. */
    fun setOnPageClickListener(l: (Int) -> Unit) { pageClick = l }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (zoomEnabled) scaler.onTouchEvent(e)
        return super.onTouchEvent(e)
    }

    /** Opens [file] (throws IOException when it cannot be read) and lists its pages; a page's text is read when it is shown (the file is closed while the view is detached). */
    fun setup(file: File) {
        val reader = PdfReader(file.absolutePath)
        this.reader?.close()
        this.reader = reader
        this.file = file
        adapter = PageAdapter((1..reader.numberOfPages).map { reader.getPageSizeWithRotation(it) })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        reader?.close()
        reader = null
    }

    private inner class PageAdapter(val pages: List<Rectangle>) : Adapter<ViewHolder>() {
        override fun getItemCount() = pages.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : ViewHolder(ImageView(parent.context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            adjustViewBounds = true
        }) {}

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val size = pages[position]
            val text = runCatching {
                val r = reader ?: PdfReader(file!!.absolutePath).also { reader = it }
                PdfTextExtractor(r).getTextFromPage(position + 1)
            }.getOrNull().orEmpty()
            val h = (quality * size.height / size.width).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(quality, h, Bitmap.Config.RGB_565)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = quality / 40f }
            text.lines().forEachIndexed { i, line -> canvas.drawText(line, quality / 12f, quality / 12f + i * paint.textSize * 1.4f, paint) }
            (holder.itemView as ImageView).setImageBitmap(bmp)
            holder.itemView.setOnClickListener { pageClick?.invoke(position + 1) }
        }
    }
}
