package unnamed

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.FavouriteFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.RecentFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ListsNativeAdBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ListsPdfItemBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** What a file list screen does with its rows. */
interface PdfItemListener {
    fun onItemClick(pos: Int)
    fun onItemLongClick(pos: Int)
    fun onMenuClick(view: ImageView, lastClick: Int)
    fun onItemUpdate(position: Int, obj: GrandModel)
    fun onItemIconClick(view: ImageView, position: Int)
    fun onIconClick(view: ImageView)
    fun checkSelectedStatus(position: Int, removeAdd: String)
}

/** A tapped search hit. */
interface SearchItemListener {
    fun onSearchItemClick(position: Int)
}

/** One file row: name, size and date, a selection box and the menu dots. */
class ListRowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    ListsPdfItemBinding.inflate(LayoutInflater.from(parent.context), parent, false).root
) {
    val binding = ListsPdfItemBinding.bind(itemView)

    fun bind(path: String, selecting: Boolean = false, checked: Boolean = false) {
        val file = File(path)
        binding.itemName.text = file.name
        binding.itemInfo.text = fileInfo(itemView.context, file)
        binding.itemCheck.visibleIf(selecting)
        binding.itemCheck.isChecked = checked
    }
}

fun fileInfo(context: Context, file: File): String = Formatter.formatShortFileSize(context, file.length()) + "  " +
        SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date(file.lastModified()))

/** Rows of the Favourite and Recent tabs: tap opens, the dots open the file menu, long press and the box select. */
class AllPdfAdapter(private val activity: MainActivity, private val host: Any, private val selection: Any?, multiSelect: Boolean = false) :
    RecyclerView.Adapter<ListRowHolder>() {
    val items: ArrayList<GrandModel> get() = if (host is RecentFragment) RecentFragment.recentFiles else FavouriteFragment.allPdfList
    val selected = ArrayList<Int>()
    var selectionMode = false
    var allSelected = false
    var lastPosition = -1

    @JvmName("changeSelectionMode")
    fun setSelectionMode(on: Boolean) {
        selectionMode = on
        if (!on) selected.clear()
        notifyDataSetChanged()
    }

    fun clearSelection() {
        allSelected = false
        setSelectionMode(false)
    }

    fun resetSelection() = clearSelection()

    fun refreshItem(position: Int) {
        if (position in items.indices) notifyItemChanged(position)
    }

    /** Re-sorts the favourites by a sort code of the home screen. */
    fun updateSortedList(code: String) {
        (host as? FavouriteFragment)?.sortFiles(code, items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
    override fun getItemId(position: Int) = items[position].pdfPath.hashCode().toLong()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListRowHolder(parent)

    override fun onBindViewHolder(holder: ListRowHolder, position: Int) {
        val path = items[position].pdfPath.toString()
        holder.bind(path, selectionMode, position in selected)
        val b = holder.binding
        b.root.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (selectionMode) toggle(pos)
            else if (host is FavouriteFragment) host.openPdf(pos) else (host as PdfItemListener).onItemClick(pos)
        }
        b.root.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            (host as? PdfItemListener)?.onItemLongClick(pos) ?: return@setOnLongClickListener false
            selected.clear()
            selected.add(pos)
            setSelectionMode(true)
            true
        }
        b.itemCheck.setOnClickListener { toggle(holder.bindingAdapterPosition) }
        b.itemMenu.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (host is FavouriteFragment) host.showFileBottomSheet(activity, pos, File(path).name, b.itemInfo.text.toString())
            else (host as PdfItemListener).onMenuClick(b.itemMenu, pos)
        }
    }

    private fun toggle(pos: Int) {
        val remove = pos in selected
        if (remove) selected.remove(pos) else selected.add(pos)
        lastPosition = pos
        (selection as? PdfItemListener)?.checkSelectedStatus(pos, if (remove) "remove" else "add")
        notifyItemChanged(pos)
    }
}

/** Search hits of the Recent tab; a tap opens the hit. */
class SearchAdapter(context: Context, private val listener: SearchItemListener, private val items: ArrayList<GrandModel>) :
    RecyclerView.Adapter<ListRowHolder>() {
    override fun getItemCount() = items.size
    override fun getItemId(position: Int) = items[position].pdfPath.hashCode().toLong()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListRowHolder(parent)

    override fun onBindViewHolder(holder: ListRowHolder, position: Int) {
        holder.bind(items[position].pdfPath.toString())
        holder.binding.itemMenu.visibility = View.GONE
        holder.itemView.setOnClickListener { listener.onSearchItemClick(holder.bindingAdapterPosition) }
    }
}

/** A recent file as the view-all list shows it: its path and the date it shows. */
data class RecentEntry(val path: String, val date: String)

class RecentFileItem(val entry: RecentEntry) {
    val filePath get() = entry.path
}

/** The ad slot after every tenth recent file. */
object AdSeparatorItem

object ListItemDefaults {
    /** Rows of recent files. */
    const val RECENT = 0
}

/** The view-all list of recent files, with ad slots between them. */
class RecentFilesAdapter(
    private val context: ActivityContext,
    private val type: Int,
    private val items: List<Any>,
    private val onItemClick: (RecentFileItem, Int) -> Unit,
    private val onMenuClick: (RecentFileItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int) = if (items[position] is RecentFileItem) type else type + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if (viewType == type) ListRowHolder(parent)
    else object : RecyclerView.ViewHolder(ListsNativeAdBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position] as? RecentFileItem ?: return
        (holder as ListRowHolder).bind(item.filePath)
        holder.itemView.setOnClickListener { onItemClick(item, holder.bindingAdapterPosition) }
        holder.binding.itemMenu.setOnClickListener { onMenuClick(item) }
    }
}
