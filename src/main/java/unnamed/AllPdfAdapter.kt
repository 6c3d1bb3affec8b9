/*
 * A list adapter that holds no rows of its own. items re-reads one of three static lists on every
 * access, chosen by the host's type. Row taps, long presses, check boxes and menu buttons are
 * dispatched to the host by type checks. selected holds adapter positions, and each toggle is
 * reported to the selection object as "add" or "remove". Selection mode decides whether a tap
 * opens a file or toggles it.
 */
package unnamed

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.DownloadsFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.FavouriteFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.RecentFragment
import java.io.File

/** File rows of the Favourite, Recent and Downloads lists: tap opens, the dots open the file menu, long press and the box select. */
class AllPdfAdapter(
    private val activity: MainActivity, private val host: Any, private val selection: Any?, multiSelect: Boolean = false, type: Int = 0,
) : RecyclerView.Adapter<ListRowHolder>() {
    /**
     * Re-fetched on every read. A host that is neither RecentFragment nor DownloadsFragment gets
     * the favourites list.
     */
    val items: ArrayList<GrandModel>
        get() = when (host) {
            is RecentFragment -> RecentFragment.recentFiles
            is DownloadsFragment -> DownloadsFragment.allPdfs
            else -> FavouriteFragment.allPdfList
        }
    /**
     * Adapter positions; toggle keeps each position in it at most once.
     */
    val selected = ArrayList<Int>()
    var selectionMode = false
    var allSelected = false
    /**
     * The last toggled position, -1 until the first toggle.
     */
    var lastPosition = -1

    @JvmName("changeSelectionMode")
    fun setSelectionMode(on: Boolean) {
        // Leaving selection mode empties selected, and a full rebind shows or hides every row's
        // selection state.
        selectionMode = on
        if (!on) selected.clear()
        notifyDataSetChanged()
    }

    fun clearSelection() {
        allSelected = false
        // allSelected is only reset here.
        setSelectionMode(false)
    }

    fun resetSelection() = clearSelection()

    fun refreshItem(position: Int) {
        // Positions outside the current list are ignored.
        if (position in items.indices) notifyItemChanged(position)
    }

    fun preloadFilesFromPosition(position: Int) = refreshItem(position)

    fun updateFiles(files: List<GrandModel>) = notifyDataSetChanged()

    /** Re-sorts the favourites by a sort code of the home screen. */
    fun updateSortedList(code: String) {
        (host as? FavouriteFragment)?.sortFiles(code, items)
        // Only a FavouriteFragment host sorts; other hosts just get a full rebind.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
    /**
     * Derived from the path, so the id follows the file rather than its position.
     */
    override fun getItemId(position: Int) = items[position].pdfPath.hashCode().toLong()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListRowHolder(parent)

    override fun onBindViewHolder(holder: ListRowHolder, position: Int) {
        // The path is captured at bind time; the menu handler uses it for the file name.
        val path = items[position].pdfPath.toString()
        holder.bind(path, selectionMode, position in selected)
        val b = holder.binding
        b.root.setOnClickListener {
            // The position is read at click time because the row may have moved since it was
            // bound.
            val pos = holder.bindingAdapterPosition
            // In selection mode a tap toggles. Otherwise dispatch tries FavouriteFragment, then
            // ItemActionListener, then casts to PdfItemListener, so a host of none of these types
            // throws ClassCastException.
            if (selectionMode) toggle(pos)
            else when (host) {
                is FavouriteFragment -> host.openPdf(pos)
                is ItemActionListener -> host.openPdfAt(pos)
                else -> (host as PdfItemListener).onItemClick(pos)
            }
        }
        b.root.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            // For other hosts, false is returned: the long press is not consumed and the selection
            // is unchanged.
            when (host) {
                is PdfItemListener -> host.onItemLongClick(pos)
                is ItemSelectionListener -> host.onItemLongPress(pos)
                else -> return@setOnLongClickListener false
            }
            // A long press restarts the selection with only this row.
            selected.clear()
            selected.add(pos)
            setSelectionMode(true)
            true
        }
        // The box toggles even when selection mode is off.
        b.itemCheck.setOnClickListener { toggle(holder.bindingAdapterPosition) }
        b.itemMenu.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // Same dispatch order as a tap, with the same cast for the last case.
            when (host) {
                is FavouriteFragment -> host.showFileBottomSheet(activity, pos, File(path).name, b.itemInfo.text.toString())
                is ItemActionListener -> host.showOptionsMenu(b.itemMenu, pos)
                else -> (host as PdfItemListener).onMenuClick(b.itemMenu, pos)
            }
        }
        (host as? ItemActionListener)?.onImageBound(b.itemIcon, position)
    }

    /**
     * Only ItemActionListener hosts are told that the icon is being released.
     */
    override fun onViewRecycled(holder: ListRowHolder) {
        (host as? ItemActionListener)?.onImageRecycled(holder.binding.itemIcon)
    }

    private fun toggle(pos: Int) {
        val remove = pos in selected
        // selected holds Ints, so remove(pos) removes the value pos, not the entry at index pos.
        if (remove) selected.remove(pos) else selected.add(pos)
        lastPosition = pos
        // The selection object may implement either listener, or both, and gets the same change
        // text.
        val change = if (remove) "remove" else "add"
        (selection as? RowSelectionListener)?.checkSelectedStatus(pos, change)
        (selection as? ItemSelectionListener)?.updateSelection(pos, change)
        // Rebinds just this row.
        notifyItemChanged(pos)
    }
}
