/*
 * Shows the recent-documents page: a list or grid of PDF files drawn from the recent table of a
 * favourites-and-recent DAO, with search, multi-select, a per-file bottom-sheet menu, splitting
 * and an optional native ad above the list. The files are kept in the companion's static
 * recentFiles list. The adapter, the menu, selection and split code all index that list by
 * position, and loadRecentFiles replaces its contents on the main thread. setMenuVisibility(true)
 * runs each time the page is shown: it binds every listener, launches the first load on the IO
 * dispatcher when the list is empty, and leaves multi-select mode. Selection state lives in
 * selectedPositions and isMultiSelectMode, and the toolbar follows it through
 * toggleMultipleSelectedViews, visibleHideMergeView and clearSelection, while the list or grid
 * choice and the sort order persist in the "MyDocumentScanner" preferences.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AdConfig
import unnamed.AdsState
import unnamed.AllPdfAdapter
import unnamed.AppState
import unnamed.BaseFragment
import unnamed.ClickExt
import unnamed.FavAndRecentDao
import unnamed.FavouriteStateTask
import unnamed.FileComparator
import unnamed.FileMenuActionListener
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentRecentBinding
import unnamed.InitialRecentLoadTask
import unnamed.InsetsListener
import unnamed.LoadFinishTask
import unnamed.LoadStartTask
import unnamed.MenuVisibleTask
import unnamed.NativeAdLoader
import unnamed.PdfItemListener
import unnamed.RowSelectionListener
import unnamed.PremiumState
import unnamed.RecentClickListener
import unnamed.RecentMenuClickListener
import unnamed.RecentRefreshTask
import unnamed.RecentScrollListener
import unnamed.RefreshStartTask
import unnamed.RemoveRecentListener
import unnamed.SearchAdapter
import unnamed.SearchContainerListener
import unnamed.RecentSearchAction
import unnamed.SearchFilesTask
import unnamed.SearchItemListener
import unnamed.RecentSearchWatcher
import unnamed.SheetDismissListener
import unnamed.SplitPdfTask
import unnamed.SplitSettings
import unnamed.SwipeRefreshHandler
import unnamed.ViewUtils
import unnamed.WindowUtils
import java.io.File
import java.text.DecimalFormat
import java.text.Format
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import android.app.ProgressDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Job
import unnamed.AdPlacement
import unnamed.NativeAdLoadCallback
import unnamed.RecyclerInsetsBuilder

/**
 * The fragment is its own item, row-selection and search-item listener, so the list and search
 * adapters report clicks, long clicks, menu taps and selection changes straight back here. Its
 * view binding is inflated once and kept until onDestroy, and the instance is published through
 * the companion's instance field for that same span.
 */
class RecentFragment : BaseFragment(), PdfItemListener, RowSelectionListener, SearchItemListener {
    companion object {
        /**
         * Set in onCreateView only when a MainActivity hosts the fragment and the binding is
         * inflated for the first time; cleared in onDestroy, so it is null before the first view
         * exists and after destruction.
         */
        @JvmStatic
        var instance: RecentFragment? = null

        /**
         * Position of the file last opened from the list, or -1 when none; onItemClick records it,
         * and onResume passes it to the adapter's refreshItem and then resets it to -1.
         */
        @JvmStatic
        var lastOpenedPosition = -1

        /**
         * Being a val, this list is never reassigned, only cleared and refilled, so any holder of
         * this reference sees each reload; it is static and therefore outlives a single fragment
         * instance.
         */
        @JvmStatic
        val recentFiles: ArrayList<GrandModel> = ArrayList()
        /**
         * Read by onPause: while true, the selected positions are kept across a pause instead of
         * being cleared.
         */
        var keepSelectionOnPause = false

        /**
         * Applies the left, top and right margins and always sets the bottom margin to 0; if the
         * layout params are not margin params, nothing changes and no layout is requested.
         */
        @JvmStatic
        fun setSwipeRefreshMargins(srl: SwipeRefreshLayout, left: Int, top: Int, right: Int) {
            val layoutParams = srl.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.setMargins(left, top, right, 0)
                srl.requestLayout() // Apply the changes
            }
        }

        /**
         * Builds and shows the bottom sheet for one file. Each view is looked up as nullable, so a
         * layout that lacks a button simply skips its setup. The fragment and position go into
         * each listener, so the actions later work on recentFiles at that position.
         */
        @JvmStatic
        fun showFileMenu(
            fragment: RecentFragment,
            context: FragmentActivity,
            position: Int,
            fileName: String,
            fileDis: String
        ) {
            val sheet = BottomSheetDialog(context, R.style.BottomSheetDialogStyle)
            sheet.setContentView(R.layout.bottom_sheet_file_menu_all_pdf)
            val fileIcon: ImageView? = sheet.findViewById(R.id.file_icon)
            val tvFileName: TextView? = sheet.findViewById(R.id.tv_file_name)
            val tvFileDis: TextView? = sheet.findViewById(R.id.tv_file_dis)
            val btnRename: TextView? = sheet.findViewById(R.id.btn_rename)
            val btnMoveTo: View? = sheet.findViewById<TextView>(R.id.btn_move_to)
            val btnFav: TextView? = sheet.findViewById(R.id.btn_fav)
            val btnDelete: TextView? = sheet.findViewById(R.id.btn_delete)
            // On this page the delete button carries the remove label, and its listener removes
            // the entry through RemoveRecentListener.
            btnDelete?.text = context.getString(R.string.remove)
            val btnLock: TextView? = sheet.findViewById(R.id.btn_lock)
            val btnMerge: TextView? = sheet.findViewById(R.id.btn_merge)
            val btnSplit: TextView? = sheet.findViewById(R.id.btn_split)
            val btnShare: TextView? = sheet.findViewById(R.id.btn_share)
            val btnEdit: View? = sheet.findViewById<TextView>(R.id.btn_edit)
            // Move-to and edit are hidden, so only rename, favourite, remove, lock, merge, split
            // and share are offered here.
            btnMoveTo?.visibility = View.GONE
            btnEdit?.visibility = View.GONE
            // Selecting the name view lets a marquee-style text view scroll a long file name.
            tvFileName?.isSelected = true
            tvFileName?.text = fileName
            tvFileDis?.text = fileDis
            fileIcon?.setImageResource(R.drawable.new_pdficon)
            btnLock?.text = "Lock/Unlock"
            btnRename?.let { ClickExt.setOnSafeClickListener(it, FileMenuActionListener(sheet, fragment, position, 8)) }
            btnMoveTo?.let { ClickExt.setOnSafeClickListener(it, SheetDismissListener(sheet, 16)) }
            // The favourite button's state is filled by a task on the IO dispatcher, so it may
            // change after the sheet is already visible.
            CoroutineScope(Dispatchers.IO).launch(block = FavouriteStateTask(fragment, position, btnFav, null))
            btnFav?.let { ClickExt.setOnSafeClickListener(it, FileMenuActionListener(fragment, position, it, 9)) }
            btnDelete?.setOnClickListener(RemoveRecentListener(sheet, fragment, position, 6))
            btnLock?.let { ClickExt.setOnSafeClickListener(it, RecentMenuClickListener(sheet, fragment, position)) }
            // Merge, split and share use the same listener class as lock, with the action given by
            // the second argument instead of a position.
            btnMerge?.let { ClickExt.setOnSafeClickListener(it, RecentMenuClickListener(sheet, fragment, 1, 0.toByte())) }
            btnSplit?.let { ClickExt.setOnSafeClickListener(it, RecentMenuClickListener(sheet, fragment, 2, 0.toByte())) }
            btnShare?.let { ClickExt.setOnSafeClickListener(it, RecentMenuClickListener(sheet, fragment, 3, 0.toByte())) }
            sheet.show()
        }

        /**
         * Starts a search: empties the previous results, builds the search list the first time,
         * marks the fragment as loading and hands the query to a task on the IO dispatcher. Any
         * exception is swallowed, which leaves the results empty and no task running.
         */
        @JvmStatic
        fun searchFiles(fragment: RecentFragment, query: String) {
            try {
                fragment.searchResults.clear()
                // The adapter is lateinit; setupSearchRecyclerView can fail silently and leave it
                // unset, and in that case the next search tries the setup again.
                if (!fragment::searchAdapter.isInitialized) {
                    fragment.setupSearchRecyclerView()
                }
                // This is the same flag that loadRecentFiles checks, so while a search holds it
                // true a recent-file load returns at once.
                fragment.isLoading = true
                CoroutineScope(Dispatchers.IO).launch(block = SearchFilesTask(fragment, query, null))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * True when every file is selected; it drives the select-all label and is reset in onPause,
     * onResume, setMenuVisibility and backPress.
     */
    var isAllSelected: Boolean = false
    /**
     * Position that the file menu and splitPdf act on; onMenuClick and onItemLongClick set it.
     */
    var selectedPosition = 0
    /**
     * Mirrors the "gridAllFiles" preference: read in onCreateView and rewritten by switchLayout.
     */
    var isGridView = false
    /**
     * Positions picked in multi-select mode; its size feeds the "selected" title and is compared
     * with recentFiles.size to decide the select-all state.
     */
    val selectedPositions: ArrayList<Int> = ArrayList()
    var isMultiSelectMode: Boolean = false
    /**
     * Created once in onViewCreated and shown before the first load and before each refresh
     * launched from onResume.
     */
    var loadingDialog: ProgressDialog? = null
    /**
     * Created once in onViewCreated and shown by splitPdf before the split task starts.
     */
    var splitDialog: ProgressDialog? = null
    /**
     * Built anew by onMenuClick each time a menu opens on a MainActivity host.
     */
    var menuDialog: ProgressDialog? = null
    var extraDialog: ProgressDialog? = null
    var pdfLoader: Job? = null
    /**
     * Must be assigned before a non-refresh loadRecentFiles, which reads and deletes rows through
     * it without a check.
     */
    lateinit var favAndRecentDB: FavAndRecentDao
    lateinit var searchAdapter: SearchAdapter
    /**
     * Results bound to the search adapter and indexed by onSearchItemClick; searchFiles empties it
     * when each search starts.
     */
    val searchResults: ArrayList<GrandModel> = ArrayList()
    /**
     * Cleared when back press closes the search panel.
     */
    val searchList: ArrayList<GrandModel> = ArrayList()
    /**
     * Created by setupRecyclerView; every other use in this class checks isInitialized first.
     */
    lateinit var recyclerAdapterForAllPdf: AllPdfAdapter
    /**
     * Shared by searchFiles and loadRecentFiles; while true, loadRecentFiles does no work and
     * returns false.
     */
    var isLoading: Boolean = false
    val batchSize: Int = 20
    /**
     * Set back to true each time the page becomes visible.
     */
    var canLoadMore = true
    /**
     * Nullable and kept across view recreation until onDestroy; most access goes through safe
     * calls, so work that arrives after destruction does nothing.
     */
    var binding: FragmentRecentBinding? = null
    /**
     * Kept as a field so setMenuVisibility can remove this exact instance before adding it again.
     */
    private val listScrollListener = RecentScrollListener(this)
    private val searchTextWatcher = RecentSearchWatcher(this, 3)
    /**
     * A separate instance from listScrollListener, so the search list and the main list can each
     * have it removed and re-added independently.
     */
    private val searchScrollListener = RecentScrollListener(this)

    /**
     * Opens the bottom-sheet menu for a list row. Negative or out-of-range positions are ignored,
     * and any exception while building the subtitle drops the tap silently.
     */
    override fun onMenuClick(view: ImageView, lastClick: Int) {
        if (lastClick >= 0) {
            val list = recentFiles
            try {
                if (lastClick < list.size) {
                    val activity = activity
                    if (activity != null) {
                        if (activity is MainActivity) {
                            // Only a MainActivity host gets this dialog; ColorDrawable(0) paints a
                            // fully transparent window background, and the dialog cannot be
                            // dismissed by back or outside touch.
                            menuDialog = ProgressDialog(activity, 3)
                            val window: Window? = menuDialog?.window
                            window?.setBackgroundDrawable(ColorDrawable(0))
                            menuDialog?.setCancelable(false)
                        }
                        val encryption = list[lastClick].encryption
                        // A null pdfPath leaves this null, an empty path falls back to the folder
                        // name, and any other path is used whole.
                        var pDFName: String? = null
                        try {
                            val path = list[lastClick].pdfPath
                            if (path != null) {
                                pDFName = if (path.isEmpty()) {
                                    list[lastClick].folderName
                                } else {
                                    path
                                }
                            }
                        } catch (e: NullPointerException) {
                        }
                        // For a non-empty path, only the last segment is shown, e.g.
                        // "/storage/docs/report.pdf" gives "report.pdf"; otherwise the folder name
                        // is used as it is.
                        val pdfPath = list[lastClick].pdfPath
                        val name = if (pdfPath != null && pdfPath.isNotEmpty()) {
                            File(pDFName.toString()).name
                        } else {
                            pDFName
                        }
                        // File.lastModified returns 0 for a missing file, so such a row shows the
                        // epoch date in day-month-year form.
                        val date = Date(File(pDFName.toString()).lastModified())
                        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                        val formattedDate = sdf.format(date)
                        val df: Format = DecimalFormat("0.00")
                        // The size is computed in megabytes with two decimals.
                        var size = df.format(
                            File(pDFName.toString()).length() / 1024f / 1024f
                        ).toString() + activity.getString(R.string.mb)
                        // A leading '0' means under 1 MB, so the size is redone in kilobytes:
                        // 512000 bytes is "0.49" MB and becomes "500.00" KB, while 3145728 bytes
                        // stays "3.00" MB.
                        if (size.isNotEmpty() && size[0] == '0') {
                            size = df.format(File(pDFName.toString()).length() / 1024f)
                                .toString() + activity.getString(R.string.kb)
                        }
                        // The subtitle ends up as size label, PDF label, a space, then the date.
                        size += activity.getString(R.string.pdf) + " " + formattedDate
                        // When pdfPath was null the name is null and no sheet opens, but the
                        // keyboard is still hidden and the position still recorded.
                        if (name != null) {
                            showFileMenu(this, activity, lastClick, name, size)
                        }
                        hideKeyboard()
                        // splitPdf later acts on this position.
                        selectedPosition = lastClick
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Hides the soft keyboard and drops focus from the search field, only when a MainActivity
     * hosts the fragment.
     */
    fun hideKeyboard() {
        val activity = activity
        if (activity != null && activity is MainActivity) {
            Documentfunction.hideKeyboard(activity)
            binding?.searchInput?.clearFocus()
        }
    }

    /**
     * Opens the PDF viewer for a list row. The bounds check skips stale positions, and a
     * ConcurrentModificationException while reading the list drops the tap.
     */
    override fun onItemClick(pos: Int) {
        if ("view" == "view") {
            try {
                if (pos < recentFiles.size && pos >= 0) {
                    val bundle = Bundle()
                    bundle.putString("pdfPath", recentFiles[pos].pdfPath)
                    // id -1 and fromAllpdf true are passed for list rows; onSearchItemClick passes
                    // the same values for results with no parent.
                    bundle.putInt("id", -1)
                    bundle.putInt("folderId", recentFiles[pos].folderId)
                    bundle.putBoolean("fromAllpdf", true)
                    // Recorded so onResume can refresh this row after returning from the viewer.
                    lastOpenedPosition = pos
                    findNavController().navigate(R.id.pdfViewFragment, bundle, null)
                }
            } catch (e: ConcurrentModificationException) {
            }
        }
    }

    /**
     * Opens the viewer for a search result and stores it in AppState.selectedFile first. Results
     * with idParent -1 open like list rows and also raise AllPdfFragment.openedFromRecent; any
     * other result passes its idParent as "id" and omits the "fromAllpdf" flag.
     */
    override fun onSearchItemClick(position: Int) {
        if (position < searchResults.size && position >= 0) {
            AppState.selectedFile = searchResults[position]
            if (searchResults[position].idParent == -1) {
                val bundle = Bundle()
                bundle.putString("pdfPath", searchResults[position].pdfPath)
                bundle.putInt("id", -1)
                bundle.putInt("folderId", searchResults[position].folderId)
                bundle.putBoolean("fromAllpdf", true)
                AllPdfFragment.openedFromRecent = true
                findNavController().navigate(R.id.pdfViewFragment, bundle, null)
            } else {
                val bundle = Bundle()
                bundle.putString("pdfPath", searchResults[position].pdfPath)
                bundle.putInt("id", searchResults[position].idParent)
                bundle.putInt("folderId", searchResults[position].folderId)
                findNavController().navigate(R.id.pdfViewFragment, bundle, null)
            }
        }
    }

    /**
     * Inflates the binding only the first time; on later view creations the same root is returned.
     * If the host is not a MainActivity and no binding exists yet, null is returned and the
     * fragment has no view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val activity = activity
        if (activity != null && activity is MainActivity && binding == null) {
            this.binding = FragmentRecentBinding.inflate(inflater)
            // Mode 0 is Context.MODE_PRIVATE, the same file and mode used elsewhere in this class.
            val sharedPreferences =
                activity.getSharedPreferences("MyDocumentScanner", 0)
            isGridView = sharedPreferences.getBoolean("gridAllFiles", false)
            instance = this
        }
        // Posted on every call, including calls that reuse the old binding.
        postFragNameAnalytic("recent_fragment")
        return binding?.root
    }

    /**
     * Clearing the binding and the static instance here makes later safe-call UI updates do
     * nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.binding = null
        instance = null
    }

    override fun onDetach() {
        super.onDetach()
        Log.i("Detach", "onDetach: ")
    }

    /**
     * Hides both ad layouts and resets the content margin each time the page stops.
     */
    override fun onStop() {
        super.onStop()
        Log.i("Detach", "onStop: ")
        removeNativeAd()
    }

    /**
     * updateViews and the analytics event run on every resume. The rest runs only after the first
     * visit: the first resume only sets AppState.recentVisitedBefore, and each later one refreshes
     * and resets this page.
     */
    override fun onResume() {
        super.onResume()
        Log.i("checkNavigation", "onResume: in RecentFragment")
        updateViews()
        postAnalytic("files_display")
        Log.i("recentFrag", "1")
        if (AppState.recentVisitedBefore) {
            Log.i("recentFrag", "2")
            setMenuVisibility(true)
            // An open search panel with no results shows the empty placeholder.
            if (binding != null) {
                if (binding!!.searchContainer.visibility == View.VISIBLE) {
                    Log.i("recentFrag", "3")
                    if (searchResults.isEmpty()) {
                        Log.i("recentFrag", "4")
                        hideVisibleParentView(true)
                    }
                }
            }
            // A refresh runs only while the fragment is visible, and only after a rename, a
            // delete, or while the list is marked as not loaded.
            if ((AppState.isFileRenamed && isVisible) || (AppState.isFileDeleted && isVisible) || (!AppState.isListLoaded && isVisible)) {
                if (::recyclerAdapterForAllPdf.isInitialized) {
                    Log.i("recentFrag", "5")
                    // Redraws the row last opened from the list; -1 is passed when nothing was
                    // opened.
                    recyclerAdapterForAllPdf.refreshItem(lastOpenedPosition)
                }
                lastOpenedPosition = -1
                if (loadingDialog != null) {
                    Log.i("recentFrag", "6")
                    // Showing the dialog can throw once the window is gone, so errors are logged
                    // and the refresh still starts.
                    try {
                        Log.i("recentFrag", "7")
                        loadingDialog?.show()
                    } catch (e: IllegalArgumentException) {
                        Log.i("TAG", "onReceive: ", e)
                    } catch (e: Exception) {
                        Log.i("TAG", "onReceive: ", e)
                    }
                }
                CoroutineScope(Dispatchers.IO).launch(block = RecentRefreshTask(this, null))
            }
            this.isAllSelected = false
            val activity = activity

            if (activity != null && activity is MainActivity) {
                val sharedPreferences =
                    activity.getSharedPreferences("MyDocumentScanner", 0)
                // Holds the "gridAllFiles" value: false shows the switch-to-grid icon, true the
                // switch-to-list icon.
                val isListView = sharedPreferences.getBoolean("gridAllFiles", false)
                if (!isListView) {
                    binding?.viewModeToggle?.setImageResource(R.drawable.togridviewicon)
                } else {
                    binding?.viewModeToggle?.setImageResource(R.drawable.tolistviewicon)
                }
            }
            if (::recyclerAdapterForAllPdf.isInitialized) {
                recyclerAdapterForAllPdf.resetSelection()
            }
            // Fewer than 3 files is also the limit below which showNativeAd shows nothing, so the
            // ad is taken down here.
            if (recentFiles.size < 3) {
                removeNativeAd()
            }
        } else {
            Log.i("recentFrag", "9")
            AppState.recentVisitedBefore = true
        }
    }

    /**
     * Unless keepSelectionOnPause is set, leaving the page drops the selection; the adapter is
     * reset and redrawn so no row stays highlighted.
     */
    override fun onPause() {
        super.onPause()
        if (!keepSelectionOnPause) {
            this.selectedPositions.clear()
        }
        this.isAllSelected = false
        binding?.selectAllButton?.text = getString(R.string.selectall)
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.resetSelection()
            recyclerAdapterForAllPdf.notifyDataSetChanged()
        }
    }

    /**
     * Sets the status bar colour, creates the loading and split dialogs once, fills the views, and
     * attaches the search container listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("onViewCreated123", "RecentFragment")
        Documentfunction.changeStatusBarColor(activity, "#960018")
        // The dialogs belong to the fragment instance, so the null checks keep a recreated view
        // from building them again.
        if (loadingDialog == null) {
            activity?.let {
                loadingDialog = ProgressDialog(it, 1)
                loadingDialog?.window?.let { window -> WindowUtils.applyBackground(window, 0) }
                loadingDialog?.setCancelable(false)
            }
        }
        if (splitDialog == null) {
            activity?.let {
                splitDialog = ProgressDialog(it, 3)
                splitDialog?.window?.let { window -> WindowUtils.applyBackground(window, 0) }
                splitDialog?.setCancelable(false)
            }
        }

        updateViews()
        binding?.searchContainer?.let { ViewUtils.attachListener(it, SearchContainerListener(this, 0)) }
    }

    /**
     * Runs the setup for the page each time it becomes visible; nothing happens when it is hidden.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        Log.i("MENUVISIBILITY", "All pdf setMenuVisibility: ")
        if (menuVisible) {

            // The count label is refreshed first so it matches recentFiles before any reload.
            updateRecentCount()
            this.isAllSelected = false
            var fromMerge = false
            if (::recyclerAdapterForAllPdf.isInitialized) {
                // An active multi-select is ended, and fromMerge records this so the initial load
                // task receives it.
                if (isMultiSelectMode) {
                    recyclerAdapterForAllPdf.resetSelection()
                    toggleMultipleSelectedViews(false)
                    fromMerge = true
                }
                visibleHideMergeView(false)
            }
            binding?.swipeRefresh?.setOnRefreshListener(SwipeRefreshHandler(this, 4))
            binding?.backButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 2)) }
            binding?.nextButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 3)) }
            val activity = activity
            // The first load runs only with storage permission and an empty list; otherwise the
            // existing static list is reused as it is.
            if (activity != null && activity is MainActivity && activity.hasStoragePermission() && recentFiles.isEmpty()) {
                try {
                    // A failed dialog show is ignored, so the load still starts.
                    loadingDialog?.show()
                } catch (e: Exception) {
                }
                CoroutineScope(Dispatchers.IO).launch(
                    block = InitialRecentLoadTask(null, activity, this, fromMerge)
                )
            }
            canLoadMore = true
            // The listeners are taken off before they are added, so showing the page again adds none twice.
            binding?.recyclerView?.removeOnScrollListener(listScrollListener)
            binding?.recyclerView?.addOnScrollListener(listScrollListener)
            binding?.menuButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 4)) }
            binding?.selectAllButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 5)) }
            binding?.toolbarActionButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 6)) }
            binding?.toolbarExtraButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 7)) }
            binding?.searchInput?.setOnEditorActionListener(RecentSearchAction(this, 3))
            binding?.searchInput?.removeTextChangedListener(searchTextWatcher)
            binding?.searchInput?.addTextChangedListener(searchTextWatcher)
            binding?.searchButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 8)) }
            binding?.searchRecyclerView?.removeOnScrollListener(searchScrollListener)
            binding?.searchRecyclerView?.addOnScrollListener(searchScrollListener)
            binding?.viewModeToggle?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 0)) }
            binding?.sortButton?.let { ClickExt.setOnSafeClickListener(it, RecentClickListener(this, 1)) }
            // Launched on every showing, whether or not a load was started above.
            CoroutineScope(Dispatchers.IO).launch(block = MenuVisibleTask(this, null))
            binding?.contentContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Chooses between the empty placeholder and the list, and lays out the ad slot. An empty list
     * shows the placeholder, removes the ad and returns before the list is shown.
     */
    fun updateViews() {
        if (recentFiles.isEmpty()) {
            hideVisibleParentView(true)
            removeNativeAd()
            return
        }
        val context = context
        // The ad slot needs at least 2 files, no premium, ads enabled, the recent native flag on
        // and a network connection; failing any of these removes it.
        if (recentFiles.size >= 2 && !PremiumState.isPremium && !AdsState.isAdsDisabled &&
            AdConfig.isNativeRecentEnabled && context != null && ViewUtils.isNetworkAvailable(context)
        ) {
            val adContext = getContext()
            if (!PremiumState.isPremium && !AdsState.isAdsDisabled && AdConfig.isNativeRecentEnabled &&
                adContext != null && ViewUtils.isNetworkAvailable(adContext)
            ) {
                // Both layouts are hidden first, so only the one chosen by nativeHomeType below
                // becomes visible.
                binding?.nativeLargeLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }
                binding?.nativeSmallLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }
                val layoutContext = getContext()
                if (layoutContext != null) {
                    // Type 0 removes the ad, 1 shows the small layout with a 5dp content margin, 2
                    // shows the large layout with 100dp, and any other value leaves both hidden.
                    val adType = AdConfig.nativeHomeType
                    if (adType != 0) {
                        if (adType != 1) {
                            if (adType == 2) {
                                binding?.nativeSmallLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }
                                binding?.nativeLargeLayout?.root?.let { ViewUtils.visible(it as ConstraintLayout) }
                                val params =
                                    binding?.contentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                                params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, layoutContext.resources.displayMetrics).toInt()
                                binding?.contentContainer?.layoutParams = params
                            }
                        } else {
                            binding?.nativeLargeLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }
                            binding?.nativeSmallLayout?.root?.let { ViewUtils.visible(it as ConstraintLayout) }
                            val params =
                                binding?.contentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, layoutContext.resources.displayMetrics).toInt()
                            binding?.contentContainer?.layoutParams = params
                        }
                    } else {
                        removeNativeAd()
                    }
                }
            } else {
                binding?.nativeLargeLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }
                binding?.nativeSmallLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }
            }
            // With exactly 2 files the layout above is prepared, but showNativeAd then removes it,
            // since it needs 3.
            showNativeAd(recentFiles.size)
        } else {
            removeNativeAd()
        }
        // Reached only with a non-empty list, so the placeholder is hidden.
        hideVisibleParentView(false)
    }

    /**
     * Fills the ad slot for the given file count. Under 3 files, premium, the home native flag
     * off, no network, or type 0 each lead to removeNativeAd. Otherwise the small or large layout
     * is chosen as in updateViews, and NativeAdLoader's state picks one of three paths.
     */
    fun showNativeAd(size: Int) {
        if (size >= 3) {
            val currentBinding = binding
            if (currentBinding != null) {
                if (!PremiumState.isPremium && AdConfig.isNativeHomeEnabled) {
                    val context = context
                    if (context != null && ViewUtils.isNetworkAvailable(context)) {
                        val adContext = getContext()
                        if (adContext != null) {
                            val adType = AdConfig.nativeHomeType
                            if (adType != 0) {
                                val largeAd = currentBinding.nativeLargeLayout
                                val smallAd = currentBinding.nativeSmallLayout
                                val root = currentBinding.root
                                if (adType != 1) {
                                    if (adType == 2) {
                                        ViewUtils.gone(smallAd.root as ConstraintLayout)
                                        val params =
                                            binding?.contentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                                        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, adContext.resources.displayMetrics).toInt()
                                        binding?.contentContainer?.layoutParams = params
                                        val loadingAd = largeAd.loadingAd as TextView
                                        val admobNativeContainerMain = largeAd.admobNativeContainerMain as FrameLayout
                                        val nativeContainerMain = largeAd.nativeContainerMain as ConstraintLayout
                                        // A load is already running: only the callback is swapped
                                        // to this binding and a loading placeholder is shown, with
                                        // no new request.
                                        if (NativeAdLoader.isLoading) {
                                            NativeAdLoader.callback = null
                                            NativeAdLoader.callback =
                                                NativeAdLoadCallback(currentBinding, this, adContext as AppCompatActivity, 2)
                                            nativeContainerMain.visibility = View.VISIBLE
                                            loadingAd.visibility = View.VISIBLE
                                            admobNativeContainerMain.removeAllViews()
                                        } else if (NativeAdLoader.cachedAd == null) {
                                            NativeAdLoader.callback = null
                                            Log.i("checkAds", "nativeAdContainerCall: home1")
                                            NativeAdLoader.callback =
                                                NativeAdLoadCallback(currentBinding, this, adContext as AppCompatActivity, 3)
                                            nativeContainerMain.visibility = View.VISIBLE
                                            loadingAd.visibility = View.VISIBLE
                                            admobNativeContainerMain.removeAllViews()
                                            val str = root.context.getString(R.string.native_inner)
                                            NativeAdLoader.load(adContext, str, "")
                                        } else {
                                            Log.i("checkAds", "home3")
                                            val adParams =
                                                binding?.contentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                                            adParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, adContext.resources.displayMetrics).toInt()
                                            binding?.contentContainer?.layoutParams = adParams
                                            NativeAdLoader.show(
                                                NativeAdLoader.cachedAd,
                                                adContext,
                                                nativeContainerMain,
                                                admobNativeContainerMain,
                                                AdPlacement.NATIVE_7B_RIGHT
                                            )
                                            // The cache is cleared after showing, so each loaded
                                            // ad is shown once and the next call starts a fresh
                                            // load.
                                            NativeAdLoader.cachedAd = null
                                        }
                                    }
                                } else {
                                    // Type 1 uses the small layout with a 5dp top margin; the rest
                                    // follows the same three paths as the large one.
                                    ViewUtils.gone(largeAd.root as ConstraintLayout)
                                    val params =
                                        binding?.contentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                                    params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, adContext.resources.displayMetrics).toInt()
                                    binding?.contentContainer?.layoutParams = params
                                    val loadingAd = smallAd.loadingAd as TextView
                                    val admobNativeContainerMain = smallAd.admobNativeContainerMain as FrameLayout
                                    val nativeContainerMain = smallAd.nativeContainerMain as ConstraintLayout
                                    if (NativeAdLoader.isLoading) {
                                        NativeAdLoader.callback = null
                                        NativeAdLoader.callback =
                                            NativeAdLoadCallback(currentBinding, this, adContext as AppCompatActivity, 0)
                                        nativeContainerMain.visibility = View.VISIBLE
                                        loadingAd.visibility = View.VISIBLE
                                        admobNativeContainerMain.removeAllViews()
                                    } else if (NativeAdLoader.cachedAd == null) {
                                        NativeAdLoader.callback = null
                                        Log.i("checkAds", "nativeAdContainerCall: home1")
                                        NativeAdLoader.callback =
                                            NativeAdLoadCallback(currentBinding, this, adContext as AppCompatActivity, 1)
                                        nativeContainerMain.visibility = View.VISIBLE
                                        loadingAd.visibility = View.VISIBLE
                                        admobNativeContainerMain.removeAllViews()
                                        val str = root.context.getString(R.string.native_inner)
                                        NativeAdLoader.load(adContext, str, "")
                                    } else {
                                        Log.i("checkAds", "nativeAdContainerCall: home3")
                                        val adParams =
                                            binding?.contentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                                        adParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, adContext.resources.displayMetrics).toInt()
                                        binding?.contentContainer?.layoutParams = adParams
                                        NativeAdLoader.show(
                                            NativeAdLoader.cachedAd,
                                            adContext,
                                            nativeContainerMain,
                                            admobNativeContainerMain,
                                            AdPlacement.NATIVE_7B
                                        )
                                        NativeAdLoader.cachedAd = null
                                    }
                                }
                            } else {
                                removeNativeAd()
                            }
                        }
                    } else {
                        removeNativeAd()
                    }
                } else {
                    removeNativeAd()
                }
            }
            activity
            return
        }
        removeNativeAd()
    }

    /**
     * Hides both ad layouts and sets the content container's top margin to 0dp, which is 0 pixels
     * at any density. CancellationException is rethrown so coroutine cancellation still
     * propagates; any other error is only logged.
     */
    fun removeNativeAd() {
        try {
            binding?.nativeSmallLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }
            binding?.nativeLargeLayout?.root?.let { ViewUtils.gone(it as ConstraintLayout) }

            binding?.contentContainer?.let { frameLayout ->
                getContext()?.let { context ->
                    val layoutParams = frameLayout.layoutParams
                    if (layoutParams is ViewGroup.MarginLayoutParams) {
                        layoutParams.topMargin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 0f, context.resources.displayMetrics
                        ).toInt()
                        frameLayout.layoutParams = layoutParams
                    } else {
                        Log.w(
                            "removeNativeAd",
                            "layoutParams is not MarginLayoutParams: ${layoutParams?.javaClass?.name}"
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (ex: Throwable) {
            ViewUtils.logError(ex.localizedMessage)
        }
    }

    /**
     * Enters multi-select with the long-pressed row as the only selection and disables
     * pull-to-refresh. If the select-all label cannot be set, the method returns without changing
     * selection.
     */
    override fun onItemLongClick(pos: Int) {
        try {
            binding?.selectAllButton?.text = getString(R.string.selectall)
        } catch (e: Exception) {
            return
        }
        try {
            this.selectedPositions.clear()
            this.selectedPositions.add(pos)
            selectedPosition = pos
            binding?.swipeRefresh?.isEnabled = false
            toggleMultipleSelectedViews(true)
            // With a single file, that one row is already every file, so select-all flips to its
            // unselect state at once.
            if (recentFiles.size < 2) {
                binding?.selectAllButton?.text = getString(R.string.unsleectall)
                this.isAllSelected = true
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Switches the toolbar between multi-select and normal mode and records the mode in
     * isMultiSelectMode. Entering shows select-all, hides search and the content container, and
     * titles the bar with the selection count; leaving reverses this and clears the menu icon with
     * resource 0.
     */
    fun toggleMultipleSelectedViews(visible: Boolean) {
        if (visible) {
            binding?.contentContainer?.visibility = View.GONE
            Log.i("log_check_mid_view_vis", "visibleHideMergeView: 2")
            binding?.searchButton?.visibility = View.GONE
            binding?.selectAllButton?.visibility = View.VISIBLE
            binding?.titleText?.text = selectedPositions.size.toString() + " " + getString(R.string.fileselected)
            binding?.menuButton?.setImageResource(R.drawable.menu)

        } else {

            Log.i("check_from_where", "multipleSelectedViewsHide: all pdf")
            binding?.contentContainer?.visibility = View.VISIBLE
            binding?.selectAllButton?.visibility = View.GONE
            binding?.searchButton?.visibility = View.VISIBLE
            binding?.titleText?.text = getString(R.string.document_scanner)
            binding?.menuButton?.setImageResource(0)

        }
        this.isMultiSelectMode = visible

    }

    /**
     * Ends selection in this order: adapter mode off, toolbar and merge views restored, the list
     * emptied, then pull-to-refresh enabled again.
     */
    fun clearSelection() {
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.setSelectionMode(false)
        }
        toggleMultipleSelectedViews(false)
        visibleHideMergeView(false)
        this.selectedPositions.clear()
        binding?.swipeRefresh?.isEnabled = true
    }

    /**
     * Shows or hides the empty placeholder and the view-mode toggle. An empty recentFiles
     * overrides the argument, so the placeholder shows even when false is passed, and the sort
     * button follows the list being empty or not.
     */
    fun hideVisibleParentView(visible: Boolean) {
        Log.d("hvp", "hideVisibleParentView: $visible")
        if (visible) {
            binding?.emptyImage?.setImageResource(R.drawable.emptyfolder)
            binding?.emptyText?.text = getString(R.string.nopdffilefound)
        }
        binding?.emptyText?.visibility = if (visible) View.VISIBLE else View.GONE
        binding?.emptyImage?.visibility = if (visible) View.VISIBLE else View.GONE
        binding?.viewModeToggle?.visibility = if (!visible) View.VISIBLE else View.GONE
        if (recentFiles.isEmpty()) {
            binding?.emptyText?.visibility = View.VISIBLE
            binding?.emptyImage?.visibility = View.VISIBLE
            binding?.viewModeToggle?.visibility = View.GONE
            binding?.sortButton?.let { ViewUtils.hide(it) }
        } else {
            binding?.sortButton?.let { ViewUtils.visible(it) }
        }
    }

    /**
     * Creates the list adapter with stable ids and a grid manager of 2 columns in grid mode or 1
     * in list mode, so both modes use the same manager class. In grid mode the refresh layout also
     * gets an 8dp right margin, and bottom window insets are applied to the list. Only a
     * MainActivity host gets this setup.
     */
    fun setupRecyclerView() {
        val activity = activity
        if (activity != null && activity is MainActivity) {
            recyclerAdapterForAllPdf = AllPdfAdapter(
                activity, this, this, true
            )
            val sharedPreferences = activity.getSharedPreferences(
                "MyDocumentScanner", Context.MODE_PRIVATE
            )
            val isGridView = sharedPreferences.getBoolean("gridAllFiles", false)
            recyclerAdapterForAllPdf.setHasStableIds(true)
            binding?.recyclerView?.let { rv ->
                rv.layoutManager = if (isGridView) {
                    GridLayoutManager(activity, 2)
                } else {
                    GridLayoutManager(activity, 1)
                }
                rv.setHasFixedSize(true)
                rv.adapter = recyclerAdapterForAllPdf
            }
            if (isGridView) {
                setSwipeRefreshMargins(binding?.swipeRefresh!!, 0, dpMargin(), dpMargin())
            } else {
                setSwipeRefreshMargins(binding?.swipeRefresh!!, 0, dpMargin(), 0)
            }
            binding?.let {
                val insetsBuilder = RecyclerInsetsBuilder(it.recyclerView)
                insetsBuilder.applyBottomInsets()
                val insets = insetsBuilder.build()
                binding?.recyclerView?.let { rv -> rv.setOnApplyWindowInsetsListener(InsetsListener(rv, insets)) }
            }
        }
    }

    /**
     * Switches the layout: true goes to list mode (1 column, no right margin), false to grid mode
     * (2 columns, 8dp right margin). The choice is saved to "gridAllFiles", and setting the
     * adapter again makes the list rebind under the new manager. Nothing happens before the
     * adapter exists.
     */
    fun switchLayout(shouldResetRecyclerViewMarginTo0: Boolean) {
        val activity = activity
        if (activity != null && activity is MainActivity) {
            if (::recyclerAdapterForAllPdf.isInitialized) {
                if (shouldResetRecyclerViewMarginTo0) {
                    isGridView = false
                    val sharedPreferences = activity.getSharedPreferences(
                        "MyDocumentScanner", Context.MODE_PRIVATE
                    )
                    val edit = sharedPreferences.edit()
                    edit.putBoolean("gridAllFiles", false)
                    edit.apply()
                    edit.commit()
                    setSwipeRefreshMargins(binding?.swipeRefresh!!, 0, dpMargin(), 0)
                    binding?.recyclerView?.layoutManager = GridLayoutManager(activity, 1)
                    binding?.recyclerView?.adapter = recyclerAdapterForAllPdf
                    binding?.viewModeToggle?.setImageResource(R.drawable.togridviewicon)
                } else {
                    isGridView = true
                    val sharedPreferences = activity.getSharedPreferences(
                        "MyDocumentScanner", Context.MODE_PRIVATE
                    )
                    val edit = sharedPreferences.edit()
                    edit.putBoolean("gridAllFiles", true)
                    edit.apply()
                    edit.commit()
                    binding?.recyclerView?.layoutManager = GridLayoutManager(activity, 2)
                    binding?.recyclerView?.adapter = recyclerAdapterForAllPdf
                    binding?.viewModeToggle?.setImageResource(R.drawable.tolistviewicon)
                    setSwipeRefreshMargins(binding?.swipeRefresh!!, 0, dpMargin(), dpMargin())
                }
            }
        }
    }

    /**
     * Builds the search list once: an adapter over searchResults with stable ids, one column, no
     * item animator, and bottom insets. Any exception is swallowed, leaving searchAdapter unset so
     * searchFiles tries again.
     */
    fun setupSearchRecyclerView() {
        try {
            if (activity != null) {
                searchAdapter = SearchAdapter(
                    requireContext(), this, searchResults
                )
                searchAdapter.setHasStableIds(true)
                binding?.searchRecyclerView?.let { rv ->
                    rv.layoutManager = GridLayoutManager(requireContext(), 1)
                    rv.itemAnimator = null
                    rv.setHasFixedSize(true)
                    rv.adapter = searchAdapter
                }
                binding?.let {
                    val insetsBuilder = RecyclerInsetsBuilder(it.searchRecyclerView)
                    insetsBuilder.applyBottomInsets()
                    val insets = insetsBuilder.build()
                    binding?.searchRecyclerView?.let { rv ->
                        rv.setOnApplyWindowInsetsListener(InsetsListener(rv, insets))
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * With 5 files the label reads "Recent Files(5)".
     */
    fun updateRecentCount() {
        binding?.recentCountText?.text = "Recent Files(" + recentFiles.size + ")"
    }

    /**
     * 8dp in pixels: 16 at density 2.0, 24 at 3.0.
     */
    fun dpMargin(): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, context?.resources?.displayMetrics
        ).toInt()
    }

    /**
     * Toggles the merge toolbar. Showing it leaves only the Next button and the selection count
     * and disables pull-to-refresh; hiding it restores menu and search, hides select-all and Next,
     * and enables refresh again.
     */
    fun visibleHideMergeView(visible: Boolean) {
        binding?.nextButton?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            Log.i("check_from_where", "visibleHideMergeView: All pdf done")
            binding?.contentContainer?.visibility = View.GONE
            Log.i("log_check_mid_view_vis", "visibleHideMergeView: 1")
            binding?.searchButton?.visibility = View.GONE
            binding?.selectAllButton?.visibility = View.GONE
            binding?.menuButton?.visibility = View.GONE
            binding?.nextButton?.visibility = View.VISIBLE
            binding?.titleText?.text = selectedPositions.size.toString() + " " + getString(R.string.fileselected)
            binding?.nextButton?.text = "Next"
            binding?.swipeRefresh?.isEnabled = false
        } else {
            Log.i("check_from_where", "visibleHideMergeView: All pdf Visible")
            binding?.contentContainer?.visibility = View.VISIBLE
            binding?.selectAllButton?.visibility = View.GONE
            binding?.menuButton?.visibility = View.VISIBLE
            binding?.searchButton?.visibility = View.VISIBLE
            binding?.nextButton?.visibility = View.GONE
            binding?.titleText?.text = getString(R.string.document_scanner)
            binding?.swipeRefresh?.isEnabled = true
        }
    }

    override fun onItemUpdate(position: Int, obj: GrandModel) {
        TODO("Not yet implemented")
    }

    /**
     * Keeps selectedPositions in step with the adapter. "remove" drops the position by value, and
     * removing the last one ends selection through clearSelection and returns early; any other
     * string adds it. With 3 files, adding the third sets isAllSelected and the unselect label.
     * The title count is rewritten at the end.
     */
    override fun checkSelectedStatus(position: Int, removeAdd: String) {
        if (removeAdd == "remove") {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position)
                if (selectedPositions.isEmpty()) {
                    clearSelection()
                    return
                }
                binding?.selectAllButton?.text = getString(R.string.selectall)
                this.isAllSelected = false
            }
        } else {
            selectedPositions.add(position)
            if (selectedPositions.size == recentFiles.size) {
                this.isAllSelected = true
                binding?.selectAllButton?.text = getString(R.string.unsleectall)
            }
            if (selectedPositions.size > 0) {
                binding?.menuButton?.visibility = View.VISIBLE
            }
        }

        binding?.titleText?.text = selectedPositions.size.toString() + " " + getString(R.string.fileselected)
    }

    override fun onItemIconClick(view: ImageView, position: Int) {
        TODO("Not yet implemented")
    }

    override fun onIconClick(view: ImageView) {
        TODO("Not yet implemented")
    }

    /**
     * Handles back. Returns false when it consumed the press, either by closing an open search
     * panel or by leaving selection mode. Returns true only when neither is active, so the caller
     * handles back itself.
     */
    fun backPress(): Boolean {
        Log.i("traceBackPressRecent", "backPress: 11")
        return if (binding?.searchContainer?.visibility == View.VISIBLE) {
            searchList.clear()
            binding?.searchContainer?.visibility = View.GONE
            binding?.searchInput?.setText("")
            hideVisibleParentView(false)
            Log.i("check_from_where", "backPress: home")
            hideVisibleParentView(false)
            false
        } else {
            this.isAllSelected = false
            // Pull-to-refresh is turned back on even when no selection UI is showing.
            if (binding?.swipeRefresh?.isEnabled == false) {
                binding?.swipeRefresh?.isEnabled = true
            }
            if (binding?.searchContainer?.visibility == View.VISIBLE || binding?.selectAllButton?.visibility == View.VISIBLE) {
                if (::recyclerAdapterForAllPdf.isInitialized) {
                    recyclerAdapterForAllPdf.setSelectionMode(false)
                    recyclerAdapterForAllPdf.setSelectionMode(false)
                }
                toggleMultipleSelectedViews(false)
                visibleHideMergeView(false)
                binding?.swipeRefresh?.isEnabled = true
                this.selectedPositions.clear()
                false
            } else {
                true
            }

        }
    }

    /**
     * Splits the PDF at selectedPosition. Files over 200.5 MiB (bytes divided by 1048576), and
     * positions out of range, get a toast instead; a 210 MiB file is refused, a 150 MiB one
     * proceeds. The split task runs on the IO dispatcher with a progress dialog.
     */
    fun splitPdf() {
        try {
            if (selectedPosition >= recentFiles.size || selectedPosition < 0 ||
                recentFiles[selectedPosition].pdfPath?.let { File(it).length() }!!.toDouble() / 1048576 > 200.5
            ) {
                Toast.makeText(getContext(), "Can't split large file", Toast.LENGTH_SHORT).show()
            } else {
                splitDialog?.show()
                val progressDialog = Documentfunction.setupProgressDialog(requireContext(), 8)
                progressDialog.heading?.text = getString(R.string.spliting)

                // The bounds are checked again before launching; if they fail, the split dialog
                // just shown is dismissed.
                if (selectedPosition < recentFiles.size && selectedPosition >= 0) {
                    val file = recentFiles[selectedPosition].pdfPath?.let { File(it) }
                    CoroutineScope(Dispatchers.IO).launch(
                        block = SplitPdfTask(this, SplitSettings(0), file, progressDialog, null)
                    )
                } else {
                    splitDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Loads or re-sorts recentFiles. Every path returns false, and a call made while isLoading is
     * set does nothing else. The start and finish tasks run on the main thread around the work.
     */
    suspend fun loadRecentFiles(refresh: Boolean): Boolean {
        if (isLoading) {
            return false
        }
        isLoading = true
        withContext(Dispatchers.Main, LoadStartTask(this, null))
        if (!refresh) {
            // The new list is built apart on the calling dispatcher; the shared list, which the
            // adapter is bound to, takes its contents on the main thread just before the adapter is told.
            val loaded = ArrayList<GrandModel>()
            val files = ArrayList<File>()
            for (table in favAndRecentDB.getAllRecent()) {
                // Rows whose files no longer exist are deleted from the recent table while reading
                // it, so they do not come back on the next load.
                if (File(table.filePath).exists()) {
                    files.add(File(table.filePath))
                } else {
                    favAndRecentDB.deleteRecent(table.filePath)
                }
            }
            val activity = activity
            // Rows are built only for a MainActivity host; otherwise loaded stays empty and the
            // recent list is cleared below.
            if (activity != null && activity is MainActivity) {
                for (file in files) {
                    loaded.add(
                        GrandModel(-1, 0, file.absolutePath, "", false, 0, 0, 0L, "", 0L, false, true)
                    )
                }
                // The saved sort key defaults to "fd"; sort errors are ignored and leave the load
                // order.
                val sorting = activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                    .getString("sorting", "fd")
                if (sorting != null) {
                    try {
                        sortFiles(sorting, loaded)
                    } catch (e: Exception) {
                    }
                }
            }
            withContext(Dispatchers.Main) {
                recentFiles.clear()
                recentFiles.addAll(loaded)
                LoadFinishTask(this@RecentFragment, null).invoke(this)
            }
            return false
        }
        // A refresh does not read the database again; it only re-sorts the current list with the
        // saved key.
        withContext(Dispatchers.Main, RefreshStartTask(this, null))
        val activity = activity
        if (activity != null && activity is MainActivity) {
            val sorting = activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                .getString("sorting", "fd")
            if (sorting != null) {
                sortFiles(sorting, recentFiles)
            }
        }
        withContext(Dispatchers.Main, LoadFinishTask(this, null))
        return false
    }

    /**
     * Sorts list in place by a two-letter key: the first letter 'f', 'n' or 'd' selects a pair of
     * comparators, and a second letter 'a' picks the first of the pair, any other letter the
     * second. For example "na" uses FileComparator(4). Keys shorter than two letters change
     * nothing, and lists of 0 or 1 item are not sorted. Exceptions are swallowed.
     */
    fun sortFiles(it: String, list: ArrayList<GrandModel>) {
        Log.i("check_for_sorting", "sorting All PDF: $it")
        try {
            if (it.isNotEmpty() && it.length > 1) {
                when (it[0]) {
                    'f' -> if (it[1] == 'a') {
                        if (list.size > 1) list.sortWith(FileComparator(3))
                    } else {
                        if (list.size > 1) list.sortWith(FileComparator(6))
                    }

                    'n' -> if (it[1] == 'a') {
                        if (list.size > 1) list.sortWith(FileComparator(4))
                    } else {
                        if (list.size > 1) list.sortWith(FileComparator(7))
                    }

                    'd' -> if (it[1] == 'a') {
                        if (list.size > 1) list.sortWith(FileComparator(8))
                    } else {
                        if (list.size > 1) list.sortWith(FileComparator(5))
                    }
                }
                // Any key of two or more letters is saved as the new "sorting" preference, even
                // one whose first letter matched no case.
                val activity = activity
                if (activity != null && activity is MainActivity) {
                    val sharedPreferences = activity.getSharedPreferences(
                        "MyDocumentScanner", Context.MODE_PRIVATE
                    )
                    val edit = sharedPreferences.edit()
                    edit.putString("sorting", it)
                    edit.apply()
                }
            }
        } catch (e: Exception) {
        }
    }
}
