package unnamed

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.fragments.ProtectedFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdContainerBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ListsPdfItemBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.fragment.app.FragmentActivity

/** What a file list screen does with its rows. */
interface PdfItemListener {
    fun onItemClick(pos: Int)
    fun onItemLongClick(pos: Int)
    fun onMenuClick(view: ImageView, lastClick: Int)
    fun onItemUpdate(position: Int, obj: GrandModel)
    fun onItemIconClick(view: ImageView, position: Int)
    fun onIconClick(view: ImageView)
}

/** Checks and unchecks on the Recent and Favourite lists. */
interface RowSelectionListener {
    fun checkSelectedStatus(position: Int, removeAdd: String)
}

/** Row actions of the Downloads list. */
interface ItemActionListener {
    fun openPdfAt(position: Int)
    fun showOptionsMenu(view: ImageView, position: Int)
    fun onImageBound(view: ImageView, position: Int)
    fun onImageRecycled(view: ImageView)
}

/** Selection on the Downloads list. */
interface ItemSelectionListener {
    fun updateSelection(position: Int, removeAdd: String)
    fun onItemLongPress(position: Int)
    fun onModelChanged(position: Int, obj: GrandModel)
}

/** A tapped search hit of the Downloads list. */
interface SearchResultListener {
    fun openSearchResult(position: Int)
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

/** Search hits of the Recent and Downloads lists; a tap opens the hit. */
class SearchAdapter(context: Context, private val listener: Any, private val items: ArrayList<GrandModel>) :
    RecyclerView.Adapter<ListRowHolder>() {
    override fun getItemCount() = items.size
    override fun getItemId(position: Int) = items[position].pdfPath.hashCode().toLong()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListRowHolder(parent)

    override fun onBindViewHolder(holder: ListRowHolder, position: Int) {
        holder.bind(items[position].pdfPath.toString())
        holder.binding.itemMenu.visibility = View.GONE
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            when (listener) {
                is SearchItemListener -> listener.onSearchItemClick(pos)
                is PdfActionListener -> listener.onPdfOpen(ProtectedFragment.allPdfs.indexOf(items[pos]))
                else -> (listener as SearchResultListener).openSearchResult(pos)
            }
        }
    }
}

/** The recent files the view-all list shows; the screen redraws when it changes. */
class RecentViewModel : ViewModel() {
    val recentAccessedFiles = MutableLiveData<List<RecentEntry>>()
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

/** The view-all list of recent files, with ad slots between them showing the loaded ad. */
class RecentFilesAdapter(
    private val context: FragmentActivity,
    private val type: Int,
    private val items: List<Any>,
    private val onItemClick: (RecentFileItem, Int) -> Unit,
    private val onMenuClick: (RecentFileItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int) = if (items[position] is RecentFileItem) type else type + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if (viewType == type) ListRowHolder(parent)
    else object : RecyclerView.ViewHolder(NativeAdContainerBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position] as? RecentFileItem ?: return NativeAdContainerBinding.bind(holder.itemView).let {
            NativeAdManager.showNativeAd(NativeAdManager.nativeAd, context, it.nativeContainerMain, it.admobNativeContainerMain, AdPlacement.NATIVE_7B)
        }
        (holder as ListRowHolder).bind(item.filePath)
        holder.itemView.setOnClickListener { onItemClick(item, holder.bindingAdapterPosition) }
        holder.binding.itemMenu.setOnClickListener { onMenuClick(item) }
    }
}
