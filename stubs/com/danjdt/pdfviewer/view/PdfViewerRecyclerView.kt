// Stand-in for danjdt android-pdfviewer's PdfViewerRecyclerView (not served). Pages are read and rendered
// with PDFBox: each page is rasterised at the view's quality width and its pixels become the page's bitmap.
package com.danjdt.pdfviewer.view

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.danjdt.pdfviewer.interfaces.OnPageChangedListener
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import java.io.File

class PdfViewerRecyclerView(context: Context) : RecyclerView(context) {
    private var quality = 1080
    private var zoomEnabled = false
    private var maxZoom = 1f
    private var listener: OnPageChangedListener? = null
    private var page = 0
    private var pageClick: ((Int) -> Unit)? = null
    private var file: File? = null
    private var doc: PDDocument? = null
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
                // The page under the view's middle; at either end of the list, the first or last page.
                val lm = layoutManager as LinearLayoutManager
                val shown = 1 + when {
                    !rv.canScrollVertically(-1) -> lm.findFirstVisibleItemPosition()
                    !rv.canScrollVertically(1) -> lm.findLastVisibleItemPosition()
                    else -> rv.findChildViewUnder(rv.width / 2f, rv.height / 2f)?.let(rv::getChildAdapterPosition) ?: NO_POSITION
                }
                if (shown > 0 && shown != page) {
                    page = shown
                    listener?.onPageChanged(shown, adapter?.itemCount ?: 0)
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

    /** Opens [file] (throws IOException when it cannot be read) and lists its pages; a page is rendered when it is shown (the file is closed while the view is detached). */
    fun setup(file: File) {
        val doc = Loader.loadPDF(file)
        this.doc?.close()
        this.doc = doc
        this.file = file
        adapter = PageAdapter(doc.numberOfPages)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        doc?.close()
        doc = null
    }

    private inner class PageAdapter(val count: Int) : Adapter<ViewHolder>() {
        override fun getItemCount() = count
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : ViewHolder(ImageView(parent.context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            adjustViewBounds = true
        }) {}

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val bmp = runCatching {
                val d = doc ?: Loader.loadPDF(file!!).also { doc = it }
                val p = d.getPage(position)
                val width = if (p.rotation % 180 == 0) p.cropBox.width else p.cropBox.height
                val img = PDFRenderer(d).renderImage(position, quality / width)
                val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
                Bitmap.createBitmap(px, img.width, img.height, Bitmap.Config.ARGB_8888)
            }.getOrNull()
            (holder.itemView as ImageView).setImageBitmap(bmp)
            holder.itemView.setOnClickListener { pageClick?.invoke(position + 1) }
        }
    }
}
