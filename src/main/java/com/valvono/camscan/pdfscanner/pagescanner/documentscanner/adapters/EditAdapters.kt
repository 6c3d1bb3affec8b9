/*
 * Two adapters for the editing screen. ViewPagerAdapter draws each page from the static
 * EditingDocs.editingList and rebuilds its stickers on every bind, placing those with a saved
 * transform exactly. After a sticker is added, dragged, zoomed or flipped, it sends that sticker's
 * new scale, offset and size to the listener. It switches page dragging off while a sticker is
 * touched and back on after the gesture, so the pager does not swipe under the finger.
 * AdapterSampleFilters shows the previews built by FilterSampleTask and reports the tapped
 * position as a filter index.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters

import android.content.Context
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity.EditingDocs
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ui_models.FilterSamplesModel
import com.xiaopo.flying.sticker.Sticker
import com.xiaopo.flying.sticker.StickerView

/** Pages of the editor: the page bitmap under a sticker view that restores and reports each sticker's transform. */
class ViewPagerAdapter(private val context: Context, private val listener: PagerPageListener) :
    RecyclerView.Adapter<ViewPagerAdapter.Holder>() {
    interface PagerPageListener {
        fun stickerRemoved(idSticker: String)
        fun setPageDragging(isEnabled: Boolean)
        fun updateStickerPosition(
            scaleX: Float, scaleY: Float, tX: Float, tY: Float, stiWidth: Float, stiHeight: Float,
            currentAngle: Float, widthView: Int, heightView: Int, idSticker: String,
            isFlippedHorizontal: Boolean, isFlippedVertical: Boolean
        )
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Count and content both come from the shared static list, so changes to it need a notify call
     * on this adapter.
     */
    override fun getItemCount() = EditingDocs.editingList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_page_old, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = EditingDocs.editingList[position]
        holder.itemView.findViewById<ImageView>(R.id.page_image).setImageBitmap(model.bitmap)
        val stickerView = holder.itemView.findViewById<StickerView>(R.id.page_stickers)
        // The listener is removed before the stickers are cleared and re-added, so this rebuilding
        // does not reach a listener left from an earlier bind of this recycled view.
        stickerView.setOnStickerOperationListener(null)
        // A recycled view may still hold another page's stickers.
        stickerView.stickers.clear()
        for (s in model.stickers) {
            if (s.hasPosition) {
                // Scale, then rotate about the origin, then translate: with scale 2, angle 90 and
                // tX 50, the point (1, 0) goes to (2, 0), then to (0, 2), then to (50, 2 plus tY).
                s.sticker.matrix.setScale(s.scaleX, s.scaleY)
                s.sticker.matrix.postRotate(s.currentAngle)
                s.sticker.matrix.postTranslate(s.tX, s.tY)
                stickerView.addStickerAt(s.sticker)
            } else stickerView.addSticker(s.sticker)
        }
        stickerView.setOnStickerOperationListener(object : StickerView.OnStickerOperationListener {
            // Reads the scale and translation entries from the sticker's matrix, sends them with
            // the sticker and view sizes, then re-enables page dragging.
            fun report(st: Sticker, w: Int, h: Int) {
                val m = st.matrix
                listener.updateStickerPosition(
                    st.getMatrixValue(m, Matrix.MSCALE_X), st.getMatrixValue(m, Matrix.MSCALE_Y),
                    st.getMatrixValue(m, Matrix.MTRANS_X), st.getMatrixValue(m, Matrix.MTRANS_Y), st.width.toFloat(),
                    st.height.toFloat(), 0f, w, h, st.stickerId, false, false
                )
                listener.setPageDragging(true)
            }

            override fun onStickerAdded(sticker: Sticker, widthView: Int, heightView: Int) = report(sticker, widthView, heightView)
            override fun onStickerClicked(sticker: Sticker) = listener.setPageDragging(true)
            override fun onStickerDeleted(sticker: Sticker) {
                listener.setPageDragging(true)
                // Removal is reported by sticker id.
                listener.stickerRemoved(sticker.stickerId)
            }

            override fun onStickerDragFinished(sticker: Sticker, widthView: Int, heightView: Int) = report(sticker, widthView, heightView)
            // Touch-down turns pager dragging off; the add, drag, zoom, flip, click and delete
            // callbacks turn it back on.
            override fun onStickerTouchedDown(sticker: Sticker) = listener.setPageDragging(false)
            override fun onStickerZoomFinished(sticker: Sticker, widthView: Int, heightView: Int) = report(sticker, widthView, heightView)
            override fun onStickerFlipped(sticker: Sticker, widthView: Int, heightView: Int) = report(sticker, widthView, heightView)
            override fun onStickerDoubleTapped(sticker: Sticker) {}
        })
    }
}

/** Filter previews; position 0 is the original. */
class AdapterSampleFilters(
    private val context: Context, private val list: ArrayList<FilterSamplesModel>, private val listener: FilterSampleListener
) : RecyclerView.Adapter<AdapterSampleFilters.Holder>() {
    interface FilterSampleListener {
        fun sampleClicked(position: Int)
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_filter_old, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.findViewById<ImageView>(R.id.filter_image).setImageBitmap(list[position].bitmap)
        holder.itemView.findViewById<TextView>(R.id.filter_name).text = list[position].name
        // The current position is the filter index, because FilterSampleTask adds previews in
        // filter order.
        holder.itemView.setOnClickListener { listener.sampleClicked(holder.bindingAdapterPosition) }
    }
}
