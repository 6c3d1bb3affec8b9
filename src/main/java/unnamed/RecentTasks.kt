package unnamed

import com.google.android.material.bottomsheet.BottomSheetDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.ViewTreeObserver
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.RecentFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.RecentFragment.Companion.recentFiles
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** A coroutine body of a list screen; the trailing argument is the compiled lambda's unused continuation. */
abstract class ListTask : suspend (CoroutineScope) -> Unit

/** Opens the database while the tab is attached; false once it is gone. */
private fun RecentFragment.openDb(): Boolean {
    favAndRecentDB = FavAndRecentDb.getInstance(activity ?: return false)
    return true
}

private fun RecentFragment.hasAdapter() = runCatching { recyclerAdapterForAllPdf }.isSuccess

/** Sets the sheet's favourite label from the database. */
class FavouriteStateTask(private val f: RecentFragment, private val position: Int, private val label: TextView?, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        val fav = f.favAndRecentDB.isFavourite(recentFiles[position].pdfPath!!)
        withContext(Dispatchers.Main) { label?.text = if (fav) "Remove from Favourite" else "Add to Favourite" }
    }
}

/** First load of the tab: opens the database, then reads the recents. */
class InitialRecentLoadTask(c: Any?, activity: Any, private val f: RecentFragment, private val fromMerge: Boolean) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        if (f.openDb()) f.loadRecentFiles(fromMerge)
    }
}

/** The tab shown: opens the database the file menu and reloads use. */
class MenuVisibleTask(private val f: RecentFragment, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        f.openDb()
    }
}

/** Back from the viewer after a change: reads the recents again. */
class RecentRefreshTask(private val f: RecentFragment, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        if (f.openDb()) f.loadRecentFiles(false)
    }
}

/** Before a load: the list is set up once. */
class LoadStartTask(private val f: RecentFragment, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!f.hasAdapter()) f.setupRecyclerView()
    }
}

/** Before a re-sort: the count is shown. */
class RefreshStartTask(private val f: RecentFragment, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) = f.updateRecentCount()
}

/** After a load or re-sort: rows, empty views, count and ad, and the loading dialog closes. */
class LoadFinishTask(private val f: RecentFragment, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        AppState.isListLoaded = true
        if (f.hasAdapter()) f.recyclerAdapterForAllPdf.notifyDataSetChanged()
        f.updateRecentCount()
        f.updateViews()
        f.loadingDialog?.dismiss()
        f.isLoading = false
    }
}


/** Search of the recents by file name. */
class SearchFilesTask(private val f: RecentFragment, private val query: String, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        val hits = recentFiles.filter { File(it.pdfPath.toString()).name.lowercase().contains(query) }
        withContext(Dispatchers.Main) {
            f.searchResults.clear()
            f.searchResults.addAll(hits)
            f.searchAdapter.notifyDataSetChanged()
            f.hideVisibleParentView(hits.isEmpty())
            f.isLoading = false
        }
    }
}

/** One PDF per page of the file; the result is told in a toast. */
class SplitPdfTask(private val f: RecentFragment, s: SplitSettings, private val file: File?, private val dialog: DialogeModel, c: Any?) : ListTask() {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = file != null && Documentfunction.splitPdfByPages(file, {})
        withContext(Dispatchers.Main) {
            f.splitDialog?.dismiss()
            val ctx = f.context ?: return@withContext
            Toast.makeText(ctx, if (ok) R.string.splitedsuccessfully else R.string.splitingfailled, Toast.LENGTH_SHORT).show()
        }
    }
}

/** The Recent tab's buttons: 0 grid/list, 1 sort, 2 back, 3 merge next, 4 menu, 5 select all, 6 delete, 7 share, 8 search. */
class RecentClickListener(private val f: RecentFragment, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val b = f.binding ?: return
        val selected = { f.selectedPositions.filter { it in recentFiles.indices }.map { recentFiles[it] } }
        when (code) {
            0 -> f.switchLayout(f.isGridView)
            1 -> showSortMenu(f.requireContext()) {
                f.sortFiles(it, recentFiles)
                if (f.hasAdapter()) f.recyclerAdapterForAllPdf.notifyDataSetChanged()
            }
            2 -> if (f.backPress()) f.requireActivity().onBackPressedDispatcher.onBackPressed()
            3 -> openMerge(f, selected())
            4 -> if (f.isMultiSelectMode) f.clearSelection()
            5 -> {
                f.isAllSelected = !f.isAllSelected
                f.selectedPositions.clear()
                if (f.isAllSelected) f.selectedPositions.addAll(recentFiles.indices)
                f.recyclerAdapterForAllPdf.selected.apply { clear(); addAll(f.selectedPositions) }
                f.recyclerAdapterForAllPdf.notifyDataSetChanged()
                b.selectAllButton.setText(if (f.isAllSelected) R.string.unsleectall else R.string.selectall)
                b.titleText.text = "${f.selectedPositions.size} ${f.getString(R.string.fileselected)}"
            }
            6 -> deletePdfs(f.requireContext(), selected().map { it.pdfPath.toString() }) {
                f.clearSelection()
                CoroutineScope(Dispatchers.IO).launch(block = RecentRefreshTask(f, null))
            }
            7 -> shareFiles(f.requireContext(), selected().map { it.pdfPath.toString() })
            8 -> {
                f.hideKeyboard()
                b.searchInput.setText("")
                b.searchContainer.visibility = View.VISIBLE
            }
        }
    }
}

/** The file sheet's buttons: 8 rename, 9 favourite on/off. */
class FileMenuActionListener private constructor(
    private val sheet: BottomSheetDialog?, private val f: RecentFragment, private val position: Int, private val label: TextView?, private val code: Int,
) : View.OnClickListener {
    constructor(sheet: BottomSheetDialog, f: RecentFragment, position: Int, code: Int) : this(sheet, f, position, null, code)
    constructor(f: RecentFragment, position: Int, label: TextView, code: Int) : this(null, f, position, label, code)

    override fun onClick(v: View) {
        val path = recentFiles.getOrNull(position)?.pdfPath ?: return
        if (code == 8) {
            sheet?.dismiss()
            renamePdf(f.requireContext(), path) {
                recentFiles[position].pdfPath = it.path
                f.recyclerAdapterForAllPdf.refreshItem(position)
            }
        } else CoroutineScope(Dispatchers.IO).launch { toggleFavourite(f.favAndRecentDB, path, label) }
    }
}

/** Closes the sheet (a hidden button). */
class SheetDismissListener(private val sheet: BottomSheetDialog, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View) = sheet.dismiss()
}

/** Takes the file off the recents (the file stays). */
class RemoveRecentListener(private val sheet: BottomSheetDialog, private val f: RecentFragment, private val position: Int, private val code: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        sheet.dismiss()
        val path = recentFiles.getOrNull(position)?.pdfPath ?: return
        CoroutineScope(Dispatchers.IO).launch {
            f.favAndRecentDB.deleteRecent(path)
            f.loadRecentFiles(false)
        }
    }
}

/** The sheet's Lock/Unlock (code: the row), and by code 1 merge, 2 split, 3 share. */
class RecentMenuClickListener(private val sheet: BottomSheetDialog, private val f: RecentFragment, private val code: Int, private val isAction: Boolean) :
    View.OnClickListener {
    constructor(sheet: BottomSheetDialog, f: RecentFragment, position: Int) : this(sheet, f, position, false)
    constructor(sheet: BottomSheetDialog, f: RecentFragment, code: Int, marker: Byte) : this(sheet, f, code, true)

    override fun onClick(v: View) {
        sheet.dismiss()
        if (!isAction) {
            recentFiles.getOrNull(code)?.pdfPath?.let { lockOrUnlockPdf(f.requireContext(), it) }
            return
        }
        when (code) {
            1 -> {
                f.selectedPositions.clear()
                f.recyclerAdapterForAllPdf.setSelectionMode(true)
                f.visibleHideMergeView(true)
            }
            2 -> f.splitPdf()
            3 -> recentFiles.getOrNull(f.selectedPosition)?.pdfPath?.let { Documentfunction.sharePdfFile(f.requireActivity(), it) }
        }
    }
}

/** A drag of the list hides the keyboard. */
class RecentScrollListener(private val f: RecentFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) f.hideKeyboard()
    }
}

/** Pull to refresh leaves the selection and stops at once. */
class SwipeRefreshHandler(private val f: RecentFragment, private val code: Int) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        if (f.isMultiSelectMode) f.clearSelection()
        f.binding?.swipeRefresh?.isRefreshing = false
    }
}

/** While the search shows, the list below it is hidden. */
class SearchContainerListener(private val f: RecentFragment, private val code: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val b = f.binding ?: return
        b.swipeRefresh.visibleIf(b.searchContainer.visibility != View.VISIBLE)
    }
}

/** The keyboard's search key runs the search of the recents. */
class RecentSearchAction(private val f: RecentFragment, private val code: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        val query = v.text.toString().trim().lowercase()
        if (query.isNotEmpty()) {
            f.binding?.searchContainer?.visibility = View.VISIBLE
            RecentFragment.searchFiles(f, query)
        }
        return true
    }
}

/** Typing searches the recents; an empty field closes the search list. */
class RecentSearchWatcher(private val f: RecentFragment, private val code: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        val query = s.toString().trim()
        f.binding?.searchContainer?.visibleIf(query.isNotEmpty())
        if (query.isNotEmpty()) RecentFragment.searchFiles(f, query.lowercase()) else f.hideVisibleParentView(false)
    }
}
