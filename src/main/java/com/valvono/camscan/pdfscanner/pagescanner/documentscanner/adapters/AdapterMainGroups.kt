/*
 * Binds stored document groups to rows and routes row actions to the listener or to the hosting
 * activity. The adapter keeps its own copy of the groups, a selection-mode flag and a list of
 * selected ids. Rows read all three on every bind, so each change to them is followed by a notify
 * call. Swiping removes a row locally and records its id through the database, and the listener's
 * showSnack lets the user reach undoDelete.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity.MainActivity
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.MyDatabase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.SwipingGroups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogDeleteAlert

/** Rows of the groups list; a row tap opens the group, or toggles it in selection mode. */
class AdapterMainGroups(private val context: Context, private val listener: AdapterMainListener) :
    RecyclerView.Adapter<AdapterMainGroups.Holder>() {
    interface AdapterMainListener {
        fun deleteClicked(idGroup: String)
        fun showSnack(idGroup: String)
        fun itemPdfClicked(idGroup: String, filePath: String?, name: String)
        fun itemClicked(idGroup: String, iconGroup: String, name: String)
        fun sharePdf(filePath: String?, name: String)
        fun shareClicked(idGroup: String)
        fun editNameClicked(idGroup: String, preName: String)
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    private var groups: ArrayList<Groups>? = null
    private var selectionMode = false
    /**
     * Ids of the checked groups; it holds no duplicates, because every add either follows a
     * contains check or follows a failed remove.
     */
    private val selectedIds = ArrayList<String>()
    val headerCount = 0

    fun isSelectionMode() = selectionMode
    /**
     * Leaving selection mode empties the selection; entering it keeps any ids already picked, such
     * as one added by select.
     */
    fun setSelectionMode(on: Boolean) {
        selectionMode = on
        if (!on) selectedIds.clear()
        notifyDataSetChanged()
    }

    fun getSelectedIds() = selectedIds
    fun getGroups(): List<Groups>? = groups
    fun select(idGroup: String) {
        if (!selectedIds.contains(idGroup)) selectedIds.add(idGroup)
        notifyDataSetChanged()
    }

    /**
     * Copies the given list, so removals made by swiped do not change the caller's list.
     */
    fun updateList(list: ArrayList<Groups>) {
        groups = ArrayList(list)
        notifyDataSetChanged()
    }

    /** A swiped row is hidden and marked in swiping_groups until undone or purged at the next start. */
    fun swiped(position: Int) {
        // An out-of-range position or an unset list ends the call before anything is removed or
        // written.
        val group = groups?.getOrNull(position) ?: return
        groups!!.removeAt(position)
        notifyItemRemoved(position)
        // The group itself is not deleted here; only a marker row is added, after the row has
        // already left the screen.
        MyDatabase.getInstance(context).swipingGroupDao().insert(SwipingGroups(group.id))
        listener.showSnack(group.id)
    }

    /**
     * Removes only the marker row; the group comes back on screen only when a fresh list is passed
     * to updateList.
     */
    fun undoDelete(idGroup: String) {
        MyDatabase.getInstance(context).swipingGroupDao().delete(idGroup)
    }

    override fun getItemCount() = groups?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_group_old, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val g = groups!![position]
        val v = holder.itemView
        val name = g.name ?: ""
        v.findViewById<TextView>(R.id.g_name).text = name
        // The stored date is read as epoch milliseconds; a null or non-numeric value leaves the
        // date text empty.
        v.findViewById<TextView>(R.id.g_date).text = g.date?.toLongOrNull()?.let { DateFormat.format("dd MMM yyyy", it) } ?: ""
        val icon = v.findViewById<ImageView>(R.id.g_icon)
        // PDF groups show a fixed PDF icon, and all others load their icon path through Glide.
        if (g.isPdf) icon.setImageResource(R.drawable.ic_pdf_old) else Glide.with(context).load(g.icon).into(icon)
        val check = v.findViewById<CheckBox>(R.id.g_check)
        check.visibility = if (selectionMode) View.VISIBLE else View.GONE
        check.isChecked = selectedIds.contains(g.id)
        v.setOnClickListener {
            if (selectionMode) {
                // One call toggles: remove returns false when the id was absent, and then the id
                // is added.
                if (!selectedIds.remove(g.id)) selectedIds.add(g.id)
                // The holder's current position is used instead of the bound one, because swiped
                // removals can shift rows after binding.
                notifyItemChanged(holder.bindingAdapterPosition)
                (context as? MainActivity)?.updateSelection(selectedIds.size)
            } else if (g.isPdf) listener.itemPdfClicked(g.id, g.pdfPath, name)
            else listener.itemClicked(g.id, g.icon ?: "", name)
        }
        v.findViewById<View>(R.id.g_share).setOnClickListener {
            if (g.isPdf) listener.sharePdf(g.pdfPath, name) else listener.shareClicked(g.id)
        }
        v.findViewById<View>(R.id.g_rename).setOnClickListener { listener.editNameClicked(g.id, name) }
        // Delete goes to the hosting context when it implements DeleteListener, not through the
        // adapter listener; otherwise the tap does nothing.
        v.findViewById<View>(R.id.g_delete).setOnClickListener { (context as? DialogDeleteAlert.DeleteListener)?.isDelete(g.id) }
    }
}
