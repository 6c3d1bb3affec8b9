/*
 * Shows the files chosen for a merge and writes them into one new PDF. PdfItemCallback turns each
 * vertical drag step into MergePdfAdapter.move, which swaps entries in the adapter's list. Both a
 * move and a removal change that list in place and pass it to onListChanged. mergeSelected reads
 * its paths from PrefsFlags.selectedPdfList, not from the adapter, merges them off the main
 * thread, then opens the result or shows a toast.
 */
package unnamed

import android.app.Activity
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.quaverel.pdfscanner.constant.Documentfunction
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileOutputStream
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.fragments.MergeFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ItemMergePdfBinding
import java.io.File
import java.util.Collections

/** The files to merge, in merge order: drag to reorder, the cross removes one; [onListChanged] hears of each change. */
class MergePdfAdapter(
    private val items: ArrayList<GrandModel>, private val fragment: MergeFragment, private val activity: Activity,
    private val onListChanged: (List<GrandModel>) -> Unit,
) : RecyclerView.Adapter<MergePdfAdapter.Holder>() {
    class Holder(val b: ItemMergePdfBinding) : RecyclerView.ViewHolder(b.root)

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemMergePdfBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.b.mergeName.text = File(items[position].pdfPath.orEmpty()).name
        holder.b.mergeRemove.setOnClickListener {
            val at = holder.bindingAdapterPosition
            // The position is -1 while the row is detached or mid-removal, and removeAt(-1) would
            // throw.
            if (at < 0) return@setOnClickListener
            items.removeAt(at)
            notifyItemRemoved(at)
            // The callback gets the adapter's own list, already changed, not a snapshot.
            onListChanged(items)
        }
    }

    fun move(from: Int, to: Int) {
        // A drag reports one target at a time, so moving row 0 down two rows arrives as move(0,1)
        // then move(1,2), and swapping neighbours leaves it at 2.
        Collections.swap(items, from, to)
        notifyItemMoved(from, to)
        onListChanged(items)
    }
}

/** Vertical drag reorders the merge list; no swipe. */
class PdfItemCallback(private val adapter: MergePdfAdapter) :
    ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.move(vh.bindingAdapterPosition, target.bindingAdapterPosition)
        // Returning true tells ItemTouchHelper the move happened, so the drag goes on from the new
        // position.
        return true
    }

    /**
     * The swipe directions are 0, so this is never reached.
     */
    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) = Unit
}

/** Next: merges the chosen files, in list order, into a new PDF in the app's PDF folder and opens it. */
fun MergeFragment.mergeSelected() {
    val paths = ArrayList<String?>(PrefsFlags.selectedPdfList.map { it.pdfPath })
    // mkdirs creates the PDF folder on the first merge.
    val out = File(requireContext().filesDir, "PDF/Merged_${Documentfunction.getName()}.pdf")
    out.parentFile?.mkdirs()
    // The view's lifecycle scope cancels the merge if the screen's view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch {
        // Only a true result from the merge opens the viewer on the new file.
        if (withContext(Dispatchers.IO) { mergePdfsToStream(paths, FileOutputStream(out)) }) {
            NavHostFragment.findNavController(this@mergeSelected).navigate(R.id.pdfViewFragment, bundleOf("pdfPath" to out.absolutePath))
        } else Toast.makeText(context, R.string.merge_failed_pdf, Toast.LENGTH_SHORT).show()
    }
}
