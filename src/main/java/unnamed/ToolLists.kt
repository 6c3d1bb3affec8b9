/*
 * Shared list code for the protect screen and the split/merge chooser. ToolPdfAdapter reads its
 * rows from a static list chosen by the host's type. It reports taps, long presses and checkbox
 * changes back through PdfToolListener, which the host must implement. Selection is kept as row
 * positions inside the adapter, and the host steers it with setSelectionEnabled, setMergeMode and
 * setSelectedPosition. The search listeners pass text typed on the protect screen to its search,
 * and ChooserSplit runs a split and reports the outcome on the main thread.
 */
package unnamed

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.ProtectedFragment
import com.quaverel.pdfscanner.presentation.fragments.SelectionFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Rows of the protect list and of the split/merge chooser. */
interface PdfToolListener {
    /**
     * Required; the other methods default to no-ops, so a host overrides only what it uses.
     */
    fun onSelectionChanged(i: Int, removeAdd: String)
    fun onPdfClick(i: Int) {}
    fun onItemClick(position: Int) {}
    fun onItemLongClick(i: Int) {}
    fun selectSingle(position: Int) {}
}

/** File rows of the protect list (long press selects) and the chooser (tap splits, in merge mode the box selects). */
class ToolPdfAdapter(
    private val activity: MainActivity, private val host: Any, selection: Any?, private val chooser: Boolean, private var mergeMode: Boolean = false,
) : RecyclerView.Adapter<ListRowHolder>() {
    /**
     * Cast during construction, so a host that doesn't implement PdfToolListener fails right away.
     */
    private val listener = host as PdfToolListener
    /**
     * A getter, so each access reads the shared list as it is now.
     */
    private val items get() = if (host is SelectionFragment) SelectionFragment.sharedItems else ProtectedFragment.allPdfs
    /**
     * Holds row positions, not items; they match the right rows only while the list keeps its
     * order.
     */
    private val selected = ArrayList<Int>()
    private var selecting = false

    fun setSelectionEnabled(on: Boolean) {
        selecting = on
        // Leaving selection mode drops every pick, and redrawing all rows shows or hides the
        // boxes.
        if (!on) selected.clear()
        notifyDataSetChanged()
    }

    fun clearSelection() = setSelectionEnabled(false)

    fun setMergeMode(on: Boolean) {
        mergeMode = on
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        selected.clear()
        // Keeps a single pick; a negative position just clears.
        if (position >= 0) selected.add(position)
        notifyDataSetChanged()
    }

    fun refreshItem(position: Int) {
        // Out-of-range positions are ignored.
        if (position in items.indices) notifyItemChanged(position)
    }

    override fun getItemCount() = items.size
    override fun getItemId(position: Int) = items[position].pdfPath.hashCode().toLong()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListRowHolder(parent)

    override fun onBindViewHolder(holder: ListRowHolder, position: Int) {
        // Boxes show in selection or merge mode, and a row is ticked when its position is in
        // selected.
        holder.bind(items[position].pdfPath.toString(), selecting || mergeMode, position in selected)
        val b = holder.binding
        b.itemMenu.visibility = View.GONE
        b.root.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // The mode decides what a tap does. Selecting or merging toggles the row. In the
            // chooser, selectSingle runs before onItemClick. Otherwise the tap goes to onPdfClick.
            when {
                selecting || mergeMode -> toggle(pos)
                chooser -> {
                    listener.selectSingle(pos)
                    listener.onItemClick(pos)
                }
                else -> listener.onPdfClick(pos)
            }
        }
        // Long press exists only outside the chooser. The listener hears first, then this row
        // alone is selected, and enabling selection (which doesn't clear when turning on) redraws
        // every row. Returning true keeps the click from also firing.
        if (!chooser) b.root.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            listener.onItemLongClick(pos)
            selected.clear()
            selected.add(pos)
            setSelectionEnabled(true)
            true
        }
        // The box toggles in every mode, even when the row's own tap would do something else.
        b.itemCheck.setOnClickListener { toggle(holder.bindingAdapterPosition) }
    }

    private fun toggle(pos: Int) {
        val remove = pos in selected
        if (remove) selected.remove(pos) else selected.add(pos)
        // The listener gets the position and whether it was added or removed.
        listener.onSelectionChanged(pos, if (remove) "remove" else "add")
        notifyItemChanged(pos)
    }
}

/** The protect list's search key runs the search. */
class ProtectSearchAction(private val f: ProtectedFragment, private val code: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Other editor actions return false, so the field handles them as usual.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        ProtectedAction(f, 0).invoke()
        return true
    }
}

/** Typing searches the protect list; an empty field empties the hits. */
class ProtectSearchWatcher(private val f: ProtectedFragment, private val code: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // Trimmed and lowercased, so "  Report " searches for "report".
        val query = s.toString().trim().lowercase()
        if (query.isNotEmpty()) return ProtectedFragment.searchPdfs(f, query)
        // An empty query clears the hits and redraws the search list if one exists.
        f.searchResults.clear()
        f.searchAdapter?.notifyDataSetChanged()
    }
}

/** Splits the chooser's tapped (picked) file, one PDF per page into the app's PDF folder; the result is told in a toast. */
class ChooserSplit(code: Int) {
    suspend fun splitFile(f: SelectionFragment, dialog: DialogeModel, file: File?, pages: String) {
        // No context means no target folder, which counts as a failure just like a null file.
        val dir = f.context?.let { File(it.filesDir, "PDF") }
        val ok = file != null && dir != null && Documentfunction.splitPdfByPages(file, {}, dir = dir)
        // UI work moves to the main thread. Both dialogs close even if the fragment has lost its
        // context; only the toast needs one.
        withContext(Dispatchers.Main) {
            f.progressDialog?.dismiss()
            dialog.dialog?.dismiss()
            val ctx = f.context ?: return@withContext
            Toast.makeText(ctx, if (ok) R.string.splitedsuccessfully else R.string.splitingfailled, Toast.LENGTH_SHORT).show()
        }
    }
}
