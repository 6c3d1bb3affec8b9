/*
 * Holds the protect list's callbacks: a click dispatcher keyed by code, list and refresh
 * listeners, two comparators that sort GrandModel rows by the files on disk, and coroutine blocks
 * ProtectedFragment launches around loading, searching and protecting. They share
 * ProtectedFragment.allPdfs, the fragment's search results and selection, and the PrefsFlags
 * fields. The blocks that end a load or search dismiss the loading dialog where they do and set
 * isLoading back to false. ProtectBlock sets PrefsFlags.filesChanged after a successful write, and
 * ResumeReloadBlock clears it after reloading.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.fragments.ProtectedFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import androidx.navigation.fragment.NavHostFragment

/** The protect list's row callbacks that PdfSelectionListener does not carry. */
interface PdfActionListener {
    fun onPdfOpen(i: Int)
    fun onMoreClick(view: ImageView, i: Int)
    fun onShareClick(view: ImageView, i: Int)
    fun onMenuClick(view: ImageView)
    /**
     * Receives the row's index together with its model, so the handler gets both without looking
     * the row up.
     */
    fun onItemChanged(i: Int, obj: GrandModel)
}

/** The protect list's clicks: 0 search, 1-2 back, 3 merge the selection, 4 clear, 5 close search, 6 open search, 7 grid/list. */
class ProtectedAction(private val f: ProtectedFragment, private val code: Int) : () -> Unit {
    /**
     * Does nothing once the binding is null. Codes 1, 2 and any code not listed fall through to
     * goBack.
     */
    override fun invoke() {
        val b = f.binding ?: return
        when (code) {
            0 -> {
                // The query is trimmed and lowercased to match SearchBlock's lowercase name test;
                // for example, "  Tax " becomes "tax" and finds "MyTax.pdf".
                ProtectedFragment.searchPdfs(f, b.searchEditText.text.toString().trim().lowercase())
                f.hideKeyboardAndClearFocus()
            }
            3 -> {
                // The list is cleared first so the picks of an earlier merge do not stay in it.
                PrefsFlags.selectedPdfList.clear()
                // getOrNull drops positions past the end of allPdfs; for example, positions {0, 5}
                // with 3 files add only file 0.
                f.selectedPositions.mapNotNullTo(PrefsFlags.selectedPdfList) { ProtectedFragment.allPdfs.getOrNull(it) }
                // The shared list is filled before navigating to the merge screen.
                NavHostFragment.findNavController(f).navigate(R.id.mergeFragment)
            }
            4 -> b.searchEditText.setText("")
            5 -> {
                f.handleBackPress()
                f.hideKeyboardAndClearFocus()
            }
            6 -> {
                // The field and filteredResults are emptied so a reopened search starts blank.
                f.hideKeyboardAndClearFocus()
                b.searchEditText.setText("")
                f.filteredResults.clear()
                b.searchLayout.visibility = View.VISIBLE
                // The search view is built only on the first open and is reused after that.
                if (f.searchAdapter == null) f.setupSearchView()
            }
            7 -> f.toggleGridLayout(f.isGridView)
            else -> f.goBack()
        }
    }
}

/** 0: premium changed, the ad block is checked again; 2: the search overlay shown or hidden. */
class ProtectedViewCallback(private val f: ProtectedFragment, private val code: Int) : (Boolean) -> Unit {
    override fun invoke(shown: Boolean) {
        // Code 0 only refreshes the ads. Any other code switches pull-to-refresh off while the
        // search overlay is shown.
        if (code == 0) return ProtectedFragment.updateNativeAds(f)
        f.binding?.swipeRefresh?.isEnabled = !shown
    }
}

/** Pull to refresh: the list is scanned again. */
class RefreshListener(private val f: ProtectedFragment, private val code: Int) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // The spinner stops at once. The reload then runs on an IO thread with the same
        // loadAllPdfs(false) call used by the initial and resume loads.
        f.binding?.swipeRefresh?.isRefreshing = false
        CoroutineScope(Dispatchers.IO).launch { f.loadAllPdfs(false) }
    }
}

/** Dragging the list hides the keyboard. */
class PdfListScrollListener(private val f: ProtectedFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
        // Reacts only when a drag starts, not when a fling settles or the list goes idle.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) f.hideKeyboardAndClearFocus()
    }
}

/** Sort orders of the codes ...d (descending) as SortComparator: 0 size, 1 name, 2 date (ascending, code "da"). */
class SortComparator(private val code: Int) : Comparator<GrandModel> {
    override fun compare(a: GrandModel, b: GrandModel): Int {
        // orEmpty keeps a null path from throwing when the File is built.
        val x = File(a.pdfPath.orEmpty()); val y = File(b.pdfPath.orEmpty())
        return when (code) {
            // Comparing y to x reverses the order, so a 5 KiB file sorts before a 2 KiB one.
            0 -> y.length().compareTo(x.length())
            // Compares only the file names, case-insensitively, in descending order; the folder is
            // ignored.
            1 -> y.name.lowercase().compareTo(x.name.lowercase())
            else -> x.lastModified().compareTo(y.lastModified())
        }
    }
}

/** The other orders: 27 size ascending, 28 name ascending, 29 date descending. */
class NameComparator(private val code: Int) : Comparator<GrandModel> {
    override fun compare(a: GrandModel, b: GrandModel): Int {
        val x = File(a.pdfPath.orEmpty()); val y = File(b.pdfPath.orEmpty())
        return when (code) {
            // Comparing x to y gives ascending order, the reverse of SortComparator's code 0.
            27 -> x.length().compareTo(y.length())
            28 -> x.name.lowercase().compareTo(y.name.lowercase())
            else -> y.lastModified().compareTo(x.lastModified())
        }
    }
}

/**
 * Performs the same load as ResumeReloadBlock, without its flag updates.
 */
fun InitialLoadBlock(n: Nothing?, act: Any, f: ProtectedFragment, selectionActive: Boolean): suspend CoroutineScope.() -> Unit = {
    f.loadAllPdfs(false)
}

/**
 * withContext puts the ad update on the main thread whatever dispatcher launched the block.
 */
fun MenuVisibleBlock(f: ProtectedFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.Main) { ProtectedFragment.updateNativeAds(f) }
}

/**
 * The flags change only after loadAllPdfs returns, so filesLoaded becomes true only after a
 * completed load.
 */
fun ResumeReloadBlock(f: ProtectedFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    f.loadAllPdfs(false)
    PrefsFlags.needsRefresh = false
    PrefsFlags.filesChanged = false
    PrefsFlags.filesLoaded = true
}

/**
 * Passes false here; ScanFinishedBlock later passes whether allPdfs is empty.
 */
fun LoadStartBlock(f: ProtectedFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = { f.updateEmptyState(false) }

fun RefreshStartBlock(f: ProtectedFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = { f.updateFileCount() }

/** After a scan: the list shown (built the first time), the count, the empty state; loading ends. */
fun ScanFinishedBlock(f: ProtectedFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    f.allPdfAdapter?.notifyDataSetChanged() ?: f.setupRecyclerViews()
    f.updateFileCount()
    f.updateEmptyState(ProtectedFragment.allPdfs.isEmpty())
    f.loadingDialog?.dismiss()
    f.isLoading = false
}

/**
 * Unlike ScanFinishedBlock, this does not build the adapter when it is null, and it also stops the
 * refresh spinner.
 */
fun RefreshFinishedBlock(f: ProtectedFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    f.allPdfAdapter?.notifyDataSetChanged()
    f.loadingDialog?.dismiss()
    f.binding?.swipeRefresh?.isRefreshing = false
    f.isLoading = false
}

/** Files whose name holds [query], shown in the search list. */
fun SearchBlock(f: ProtectedFragment, query: String, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    val matches = ProtectedFragment.allPdfs.filter { File(it.pdfPath.orEmpty()).name.lowercase().contains(query) }
    withContext(Dispatchers.Main) {
        // The filter runs in the caller's context; the list changes and the notify happen on the
        // main thread. An empty query matches every file, because contains("") is true.
        f.searchResults.clear()
        f.searchResults.addAll(matches)
        f.searchAdapter?.notifyDataSetChanged()
        f.updateEmptyState(f.searchResults.isEmpty())
        f.isLoading = false
    }
}

/**
 * Protects allPdfs[i]: asks for a password, then writes "<name>_protected.pdf" beside it, which opens
 * only with that password. A file already locked is refused.
 */
fun ProtectBlock(i: Int, f: ProtectedFragment, n: Nothing?): suspend CoroutineScope.() -> Unit = {
    val src = File(ProtectedFragment.allPdfs[i].pdfPath.orEmpty())
    val locked = Documentfunction.checkPdfProtectedOrNot(src.absolutePath) == true
    withContext(Dispatchers.Main) {
        // The progress dialog closes before either the refusal toast or the password dialog
        // appears.
        f.progressDialog?.dismiss()
        // The check counts as locked only when it returns true, so a null result lets protection
        // go ahead.
        if (locked) return@withContext Toast.makeText(f.context, R.string.already_protected_pdf, Toast.LENGTH_SHORT).show()
        Documentfunction.makeUnlockDialoge(f.requireContext(), false, true) { password ->
            f.progressDialog?.show()
            // The encrypted copy is written on an IO thread, away from the dialog's click.
            CoroutineScope(Dispatchers.IO).launch {
                // The output goes in the same folder; for example, "report.pdf" yields
                // "report_protected.pdf" and the source file stays.
                val ok = Documentfunction.protectPdf(src, password, File(src.parentFile, src.nameWithoutExtension + "_protected.pdf"))
                withContext(Dispatchers.Main) {
                    f.progressDialog?.dismiss()
                    // filesChanged is set only on success, so a failed write does not cause a
                    // reload.
                    if (ok) PrefsFlags.filesChanged = true
                    Toast.makeText(f.context, if (ok) R.string.protected_done_pdf else R.string.protect_failed_pdf, Toast.LENGTH_SHORT).show()
                }
            }
        }.show()
    }
}
