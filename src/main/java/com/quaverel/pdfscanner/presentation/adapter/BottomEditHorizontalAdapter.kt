/*
 * Shows the bottom edit tools in a RecyclerView, each cell an icon and a label taken from a
 * BottomEditModel. Cells render from the adapter's own iconList, copied from the constructor list
 * and replaced by addNewData; the public list property is not read after init. Taps go to the
 * listener with the bound position. itemChanged and changePrevOneObject each replace a single
 * model in place.
 */
package com.quaverel.pdfscanner.presentation.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.model.BottomEditModel
import unnamed.BottomEditClickListener
import unnamed.BottomEditViewHolder
import unnamed.clickWithScaleAnimation

@Keep
class BottomEditHorizontalAdapter(
    val context: Context,
    var list: List<BottomEditModel>,
    private val listener: BottomEditClickListener
) : RecyclerView.Adapter<BottomEditViewHolder>() {

    private val iconList = ArrayList<BottomEditModel>()
    private var prevHolder: BottomEditViewHolder? = null

    init {

        iconList.clear()
        iconList.addAll(list)
    }

    // Each position gets its own view type
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return iconList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomEditViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.bottomeditrecycleritem, parent, false)
        return BottomEditViewHolder(view)
    }

    override fun onBindViewHolder(holder: BottomEditViewHolder, position: Int) {
        holder.ivIconAdj.setImageResource(iconList[position].icon)
        val name: String = iconList[position].name
        holder.tvIconText.text = name
        // The click reports the position and model from the last bind, and the flag argument is
        // always true here.
        holder.itemView.clickWithScaleAnimation {
            listener.itemClickedForFilter(
                position,
                true,
                iconList[position]
            )

        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addNewData(list: List<BottomEditModel>) {
        iconList.clear()
        iconList.addAll(list)
        notifyDataSetChanged()
    }

    fun itemChanged(changedFilterObject: BottomEditModel, position: Int) {
        // Out-of-range positions are ignored: with 5 items, position 5 or -1 changes nothing.
        if ((position >= 0) && (position < iconList.size)) {
            iconList[position] = changedFilterObject
            notifyItemChanged(position)
        }
    }

    fun changePrevOneObject(obj: BottomEditModel, position: Int) {
        // There is no range check here: position must be from 0 to itemCount minus 1, or
        // ArrayList.set throws.
        iconList[position] = obj
        notifyItemChanged(position)
    }
}
