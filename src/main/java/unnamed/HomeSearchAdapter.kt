/*
 * Shows the search hits as rows with a name and a menu button. A row whose PDF path is null or
 * empty but which has a folder name counts as a folder. The folder test decides which callback
 * each tap and menu tap reaches.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.model.GrandModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File

/** Search results: a row per PDF or folder hit; taps and row menus go to the [listener]. */
class HomeSearchAdapter(private val context: Context, private val listener: HomeActionListener, private val items: List<GrandModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * SearchViewModel builds folder hits with a null path and the folder's name, and PDF hits with
     * a path and an empty name.
     */
    private fun isFolder(item: GrandModel) = item.pdfPath.isNullOrEmpty() && item.folderName.isNotEmpty()

    /**
     * Hashes the path, or the folder name when the path is null.
     */
    override fun getItemId(position: Int) = items[position].let { (it.pdfPath ?: it.folderName).hashCode().toLong() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.searchName).text =
            if (isFolder(item)) item.folderName else File(item.pdfPath.toString()).name
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // A folder tap passes its row item to onPdfClick. A PDF tap passes only its position
            // to onItemClick.
            if (isFolder(items[pos])) listener.onPdfClick(pos, items[pos]) else listener.onItemClick(pos)
        }
        val menu = holder.itemView.findViewById<ImageView>(R.id.searchMenu)
        menu.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // NO_POSITION means the row has been removed or is waiting for layout, so the tap is
            // dropped.
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // A folder's menu passes only the button, while a PDF's menu passes its position too.
            if (isFolder(items[pos])) listener.onFolderMenuClick(menu) else listener.onMenuClick(menu, pos)
        }
    }

    override fun getItemCount() = items.size
}
