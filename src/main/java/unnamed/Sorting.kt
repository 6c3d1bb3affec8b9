/*
 * Drives the page sorting screen. loadPages copies ScanState.pages into SelectImageSortingAdapter,
 * whose grid shows one cell per page plus a trailing cell for adding more. DragCallback reorders
 * the adapter's list in place, and only the done button copies that order back into
 * ScanState.pages. Gallery picks are copied into new files, appended to ScanState.pages and
 * flagged through SortingFragment.pendingRefresh. SortingReloadTask rebuilds the grid from
 * ScanState without wiring the buttons again. The smaller classes turn back presses, dialog
 * dismissal and the camera permission request into plain callbacks.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.fragments.PreviewFragment
import com.quaverel.pdfscanner.presentation.fragments.SortingFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ItemSortingAddBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ItemSortingPageBinding
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When a cropped copy exists, the grid and the preview show it; an empty crop path falls back to
 * the original file.
 */
private fun WholeProjectModel.shownPath() = cropFilePath.ifEmpty { filePath }

/** Page grid: pages in order, then an "add" cell; in selection mode a tap checks a page, else opens its preview. */
class SelectImageSortingAdapter(
    val list: ArrayList<WholeProjectModel>, private val fragment: SortingFragment,
    private val activity: FragmentActivity, val isSelection: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Adds one slot for the add cell outside selection mode: 3 pages give 4 cells, or 3 while
     * selecting.
     */
    override fun getItemCount() = list.size + if (isSelection) 0 else 1

    /**
     * Type 0 is a page and type 1 is the add cell, which always sits at index list.size.
     */
    override fun getItemViewType(position: Int) = if (position < list.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val root = if (viewType == 0) ItemSortingPageBinding.inflate(inflater, parent, false).root
        else ItemSortingAddBinding.inflate(inflater, parent, false).root
        // Holders are plain wrappers; the bindings are rebuilt with bind() each time a row is
        // bound.
        return object : RecyclerView.ViewHolder(root) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= list.size) {
            val b = ItemSortingAddBinding.bind(holder.itemView)
            b.addGallery.setOnClick { fragment.onSourceSelected("gallery") }
            b.addCamera.setOnClick { fragment.onSourceSelected("camera") }
            return
        }
        val b = ItemSortingPageBinding.bind(holder.itemView)
        val page = list[position]
        Glide.with(activity).load(page.shownPath()).into(b.pageImage)
        // Page numbers start at 1 and are set only when a row is bound, which is why DragCallback
        // rebinds rows after a drag.
        b.pageNumber.text = (position + 1).toString()
        b.pageCheck.isVisible = isSelection
        // Checks membership in the fragment's list, so ticks survive rebinding and scrolling.
        b.pageCheck.isChecked = page in fragment.selectedItems
        b.root.setOnClick {
            // Read at click time, not the bound position, because drags move rows without binding
            // them again.
            val pos = holder.bindingAdapterPosition
            if (isSelection) {
                // remove returns false when the page wasn't selected, and then it is added, so one
                // tap toggles the page.
                if (!fragment.selectedItems.remove(list[pos])) fragment.selectedItems.add(list[pos])
                notifyItemChanged(pos)
            } else {
                // Decodes the full-size bitmap on the UI thread and hands it over through
                // PrefsFlags; the preview screen gets the index as pos.
                PrefsFlags.previewBitmap = BitmapFactory.decodeFile(list[pos].shownPath())
                fragment.findNavController().navigate(R.id.previewFragment, bundleOf("pos" to pos))
            }
        }
    }

    fun move(from: Int, to: Int) {
        // Removes, then inserts: [A, B, C] with move(0, 2) becomes [B, C, A]. The target index is
        // applied after removal, matching notifyItemMoved.
        list.add(to, list.removeAt(from))
        notifyItemMoved(from, to)
    }
}

/** Drag in any direction to reorder pages; the "add" cell stays last. */
class DragCallback(private val adapter: SelectImageSortingAdapter) : ItemTouchHelper.Callback() {
    /**
     * Pages drag in all four directions, the add cell not at all, and swiping is off for every
     * cell.
     */
    override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder) = makeMovementFlags(
        if (vh.itemViewType == 0) ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else 0, 0
    )

    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Refusing the add cell as a target keeps it after every page.
        if (target.itemViewType != 0) return false
        adapter.move(vh.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        super.clearView(rv, vh)
        // After the drop, pages are rebound so their numbers follow the new order; the add cell is
        // left alone.
        adapter.notifyItemRangeChanged(0, adapter.list.size)
    }
}

private suspend fun loadPages(fragment: SortingFragment, withButtons: Boolean) {
    // Takes a copy, so reordering in the grid leaves ScanState untouched until done is pressed.
    val pages = ArrayList(ScanState.pages)
    withContext(Dispatchers.Main) {
        // Skips everything if the fragment has left its activity by the time this runs on the main
        // thread.
        if (fragment.activity == null) return@withContext
        fragment.setupRecyclerView(pages, false)
        val b = fragment.binding ?: return@withContext
        // The reload path stops here and keeps the listeners set up by the first load.
        if (!withButtons) return@withContext
        b.backBtn.setOnClick { fragment.goBack() }
        b.doneBtn.setOnClick {
            ScanState.pages.clear()
            // Replaces rather than merges: ScanState takes the grid's current order.
            ScanState.pages.addAll(fragment.adapterSelectImageSorting.list)
            fragment.goBack()
        }
        b.openCloseViewSort.setOnClick {
            val adapter = fragment.adapterSelectImageSorting
            fragment.selectedItems.clear()
            // Rebuilds the adapter with the same list and the opposite mode, so the order is kept
            // and the ticks are cleared.
            fragment.setupRecyclerView(adapter.list, !adapter.isSelection)
        }
        b.totClick.setOnClick { b.sortingRecyclerView.scrollToPosition(0) }
    }
}

/** First load of the page grid and its buttons. */
class SortingLoadTask(private val fragment: SortingFragment, c: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadPages(fragment, true)
}

/** Reload of the page grid after pages were added. */
class SortingReloadTask(private val fragment: SortingFragment, c: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadPages(fragment, false)
}

/** The scroll-to-top button shows once the grid is scrolled down. */
class SortingScrollListener(private val fragment: SortingFragment, list: ArrayList<WholeProjectModel>) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, x: Int, y: Int, oldX: Int, oldY: Int) {
        val b = fragment.binding ?: return
        // canScrollVertically(-1) is true whenever the grid can still scroll up, that is, when it
        // isn't at its top.
        b.totClick.isVisible = v.canScrollVertically(-1)
        b.totImg.isVisible = b.totClick.isVisible
    }
}

class SortingBackAction(private val fragment: SortingFragment, code: Int) : () -> Unit {
    override fun invoke() = fragment.goBack()
}

/** Images picked in the gallery picker are copied in as new pages; the grid reloads on resume. */
class FragmentResultCallback(private val fragment: SortingFragment, code: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // A missing result intent and any non-OK code both end here with no pages added.
        val data = result.data ?: return
        if (result.resultCode != Activity.RESULT_OK) return
        val ctx = fragment.context ?: return
        val clip = data.clipData
        // Multi-select results come in clipData and a single pick in data. listOfNotNull gives an
        // empty list when neither is set.
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull<Uri>(data.data)
        for (uri in uris) {
            // Only a path so far. The file is created by outputStream, so a uri that can't be
            // opened leaves no empty file behind.
            val file = ScanState.newPageFile(ctx)
            // A null stream skips this uri instead of adding a page with no file.
            ctx.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: continue
            ScanState.pages.add(WholeProjectModel(filePath = file.path))
        }
        // Set even when no page was copied.
        SortingFragment.pendingRefresh = true
    }
}

class DialogDismissAdapter(private val dialog: Dialog, code: Int) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}

/** Permission dialog's confirm: closes it and asks for the camera permission. */
class PermissionDialogConfirmAction(private val code: Int, private val dialog: Dialog, private val fragment: SortingFragment) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        // The same code comes back with the permission result, so its handler can tell this
        // request apart.
        ActivityCompat.requestPermissions(fragment.requireActivity(), arrayOf(Manifest.permission.CAMERA), code)
    }
}

class PreviewCallback(private val fragment: PreviewFragment, code: Int) : () -> Unit {
    override fun invoke() = fragment.goBack()
}
