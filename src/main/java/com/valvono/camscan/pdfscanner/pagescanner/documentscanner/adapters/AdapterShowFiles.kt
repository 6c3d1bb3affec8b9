/*
 * Shows a group's page images in a list and tracks which pages are checked. Selection state lives
 * in the public isSelectionMode flag and selectedIds list, which rows read on each bind. A tap
 * either toggles an id and updates the title of an ActivityShowFiles host, or passes the tapped
 * position to the listener.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity.ActivityShowFiles
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles

/** Page thumbnails of a group; a tap opens the page, or toggles it in selection mode. */
class AdapterShowFiles(private val context: Context, private val listener: ItemSelected) :
    RecyclerView.Adapter<AdapterShowFiles.Holder>() {
    interface ItemSelected {
        fun itemSelected(position: Int)
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Setting this does not refresh rows or clear selectedIds; the caller has to notify the
     * adapter for the checkboxes to appear or hide.
     */
    var isSelectionMode = false
    val selectedIds = ArrayList<String>()
    private var list: List<GroupFiles>? = null
    val items: List<GroupFiles>? get() = list

    fun setItems(list: ArrayList<GroupFiles>) {
        // Keeps the caller's list itself, not a copy.
        this.list = list
        notifyDataSetChanged()
    }

    fun selectItem(fileId: String) {
        if (!selectedIds.contains(fileId)) selectedIds.add(fileId)
        notifyDataSetChanged()
    }

    override fun getItemCount() = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_file_old, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val f = list!![position]
        Glide.with(context).load(f.filePath).into(holder.itemView.findViewById<ImageView>(R.id.f_image))
        val check = holder.itemView.findViewById<CheckBox>(R.id.f_check)
        check.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        check.isChecked = selectedIds.contains(f.id)
        holder.itemView.setOnClickListener {
            if (isSelectionMode) {
                // remove returns false for an unchecked page, so the id is then added; a second
                // tap removes it again.
                if (!selectedIds.remove(f.id)) selectedIds.add(f.id)
                // bindingAdapterPosition gives the row's current place, which is also what
                // itemSelected receives.
                notifyItemChanged(holder.bindingAdapterPosition)
                (context as? ActivityShowFiles)?.changeTitle(selectedIds.size)
            } else listener.itemSelected(holder.bindingAdapterPosition)
        }
    }
}
