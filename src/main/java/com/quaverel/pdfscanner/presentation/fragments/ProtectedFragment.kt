/*
 * Lists the PDF files found in the device media store so the user can pick one to protect. The
 * list is shown in a one- or two-column grid, and that choice is saved in shared preferences. The
 * shared companion list allPdfs is filled by loadAllPdfs, sorted with the saved key through
 * sortPdfList, and then read by the selection, empty-state, file-count and protect code.
 * setMenuVisibility runs on every resume: it wires the click, search, refresh and scroll handlers,
 * and it starts a first load when storage access is granted and the list is empty. handleBackPress
 * closes search or selection before navigation is allowed back, and a companion helper loads or
 * shows a native ad in the binding's ad layout.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.navigation.fragment.NavHostFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.MyDocumentFragment

import java.io.File
import java.util.ConcurrentModificationException

import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdPlacement
import unnamed.BackPressHandler
import unnamed.BaseFragment
import unnamed.InitialLoadBlock
import unnamed.InsetsListener
import unnamed.LoadStartBlock
import unnamed.MenuVisibleBlock
import unnamed.NameComparator
import unnamed.NativeAdLoadCallback
import unnamed.NativeAdManager
import androidx.lifecycle.Observer
import unnamed.PdfActionListener
import unnamed.PdfListScrollListener
import unnamed.ToolPdfAdapter
import unnamed.PdfToolListener
import unnamed.PrefsFlags
import android.app.ProgressDialog
import unnamed.ProtectBlock
import unnamed.ProtectedAction
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentProtectedBinding
import unnamed.ProtectedViewCallback
import unnamed.RecyclerInsetsBuilder
import unnamed.RefreshFinishedBlock
import unnamed.RefreshListener
import unnamed.RefreshStartBlock
import unnamed.ResumeReloadBlock
import unnamed.ScanFinishedBlock
import unnamed.SearchBlock
import unnamed.ProtectSearchAction
import unnamed.ProtectSearchWatcher
import unnamed.SortComparator
import unnamed.SearchAdapter
import unnamed.ViewExtensions
import unnamed.ViewUtils
import unnamed.WindowUtils

/**
 * The fragment is passed as listener to both ToolPdfAdapter (twice) and SearchAdapter, so item
 * taps, long presses and selection changes from either list arrive in the overrides below.
 */
class ProtectedFragment : BaseFragment(), PdfToolListener, PdfActionListener, BackPressHandler {

    /**
     * Mirrors the "gridAllFiles" preference: it is read in onCreateView and flipped by
     * toggleGridLayout.
     */
    var isGridView = false
    /**
     * Written only by setSelectionMode. setMenuVisibility reads it to clear a selection that was
     * left open before the fragment became visible again.
     */
    @JvmField var isSelectionMode = false
    /**
     * Built once in onViewCreated and shown by protectPdf just before the protect work is
     * launched.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Built once in onViewCreated and shown before the initial load in setMenuVisibility and
     * before the reload in onResume.
     */
    var loadingDialog: ProgressDialog? = null
    /**
     * Both this dialog and confirmDialog are rebuilt on every protectPdf call. Any earlier
     * instance is replaced.
     */
    var passwordDialog: ProgressDialog? = null
    var confirmDialog: ProgressDialog? = null
    var searchAdapter: SearchAdapter? = null
    var allPdfAdapter: ToolPdfAdapter? = null
    /**
     * loadAllPdfs returns at once while this is true. searchPdfs also sets it before launching a
     * search.
     */
    var isLoading = false

    /**
     * Inflated only when null, so a second onCreateView reuses the same root view. Cleared in
     * onDestroy. Calls through ?. then do nothing, but the !! uses in toggleGridLayout and
     * setupRecyclerViews do not have that protection.
     */
    var binding: FragmentProtectedBinding? = null

    /**
     * Holds adapter positions picked in selection mode. Its size is compared with allPdfs.size to
     * choose the select-all label.
     */
    val selectedPositions = ArrayList<Int>()
    /**
     * Passed to SearchAdapter as its backing list and cleared at the start of each searchPdfs
     * call.
     */
    val searchResults = ArrayList<GrandModel>()
    /**
     * Cleared by handleBackPress when the search layout is closed.
     */
    val filteredResults = ArrayList<GrandModel>()
    val pageLimit = 20
    /**
     * Set back to true each time the fragment becomes visible in setMenuVisibility.
     */
    var canRefresh = true
    // One of each, so that setMenuVisibility, run on every resume, puts them back rather than
    // adding more.
    private val pdfListScrollListener = PdfListScrollListener(this)
    private val searchScrollListener = PdfListScrollListener(this)
    private val searchTextWatcher = ProtectSearchWatcher(this, 2)

    /**
     * Item tap from the adapter. The position indexes allPdfs, and protectPdf checks it against
     * the list bounds.
     */
    override fun onPdfClick(position: Int) {
        val checker = "view"
        if (checker == "view") {
            protectPdf(position)
        }
    }

    /**
     * Pops the navigation back stack only when handleBackPress returns true, that is, when neither
     * search nor selection was open.
     */
    override fun goBack() {
        if (handleBackPress()) {
            NavHostFragment.findNavController(this).popBackStack()
        }
    }


    override fun onMoreClick(view: ImageView, i: Int) {

    }

    override fun onShareClick(view: ImageView, i: Int) {

    }

    override fun onMenuClick(view: ImageView) {

    }

    override fun onPdfOpen(position: Int) {
        protectPdf(position)
    }


    /**
     * The string "remove" drops the position and any other value adds it. Removing a position that
     * is not in the list changes nothing, but the title is still rewritten below.
     */
    override fun onSelectionChanged(position: Int, removeAdd: String) {
        if (removeAdd == "remove") {
            if (selectedPositions.contains(position)) {
                // On an ArrayList<Int>, Kotlin's remove(position) removes that value, not the entry at that
                // index. This matters because the list holds adapter positions.
                selectedPositions.remove(position)
                val currentSize = selectedPositions.size
                // Removing the last selected item leaves selection mode entirely and returns
                // before the title update, because exitSelectionMode puts back the normal title.
                if (currentSize == 0) {
                    exitSelectionMode()
                    return
                } else {
                    binding?.selectAllText?.text = getString(R.string.selectall)
                }
            }
        } else {
            selectedPositions.add(position)
            val currentSize = selectedPositions.size
            // Example: with 3 files, adding the third position gives size 3, which equals
            // allPdfs.size, so the label switches to unselect-all.
            if (currentSize == allPdfs.size){
                binding?.selectAllText?.text = getString(R.string.unsleectall)
            }
            // The menu button, hidden by showAllPdfView, comes back as soon as at least one item
            // is selected.
            if (selectedPositions.size>0){
               binding?.menuButton?.visibility = View.VISIBLE
            }
        }
        // The title becomes the count, a space and the fileselected string, for example "2 "
        // followed by that text.
        val value = selectedPositions.size.toString() + " " + getString(R.string.fileselected)
        binding?.titleText?.text = value
    }

    /**
     * A long press starts selection with only the pressed item. Swipe refresh stays off until
     * exitSelectionMode or handleBackPress turns it back on. Any exception here is swallowed.
     */
    override fun onItemLongClick(position: Int) {
        try {
            selectedPositions.clear()
            selectedPositions.add(position)
            binding?.swipeRefresh?.isEnabled = false
            setSelectionMode(true)

            // With zero or one file, the single selected item already covers the whole list, so
            // the label offers unselect-all.
            if (allPdfs.size < 2){
                binding?.selectAllText?.text = getString(R.string.unsleectall)
            }
        } catch (_: Exception) {
        }
    }



    // Lifecycle methods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // All setup happens only when the host is MainActivity and on the first call: the grid
        // preference is read and this fragment is published as the companion instance.
        val act = activity
        if (act != null && act is MainActivity) {
            if (binding == null) {
                binding = FragmentProtectedBinding.inflate(inflater)
                val prefs = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                isGridView = prefs.getBoolean("gridAllFiles", false)
                instance = this
            }
        } // End of if act != null

        // Analytics are posted on every call, even when the host is not MainActivity and the
        // returned root is null.
        postFragNameAnalytic("protected_fragment")
        return binding?.root
    }

    /**
     * Example: 12 entries in allPdfs give "Files(12)".
     */
    fun updateFileCount() {
        binding?.fileCountText?.text = "Files(${allPdfs.size})"
    }

    /**
     * The adapter leaves selection first, then the toolbar is restored, and showAllPdfView hides
     * the select-all and menu controls. Only then is the position list cleared and refresh
     * re-enabled.
     */
    fun exitSelectionMode() {
        allPdfAdapter?.setSelectionEnabled(false)
        setSelectionMode(false)
        showAllPdfView()
        selectedPositions.clear()
        binding?.swipeRefresh?.isEnabled = true
    }

    /**
     * Switches the header between the selection toolbar and the normal toolbar. Passing resource 0
     * to setImageResource clears the menu icon when selection ends.
     */
    fun setSelectionMode(enabled: Boolean) {
        isSelectionMode = enabled
        if (enabled) {

            binding?.toolbarLayout?.visibility = View.GONE
            Log.i("log_check_mid_view_vis", "visibleHideMergeView: 2")
            binding?.searchButton?.visibility = View.GONE
            binding?.selectAllText?.visibility = View.VISIBLE
            binding?.titleText?.text =
                selectedPositions.size.toString() + " " + getString(R.string.fileselected)
            binding?.menuButton?.setImageResource(R.drawable.menu)

        } else {

            Log.i("check_from_where", "multipleSelectedViewsHide: all pdf")
            binding?.toolbarLayout?.visibility = View.VISIBLE
            binding?.selectAllText?.visibility = View.GONE
            binding?.searchButton?.visibility = View.VISIBLE
            binding?.titleText?.text = getString(R.string.document_scanner)
            binding?.menuButton?.setImageResource(0)
        }
    }

    /**
     * Resets the header to its normal state. The menu button hidden here is shown again by
     * onSelectionChanged once something is selected.
     */
    fun showAllPdfView() {
        binding?.mergeLayout?.visibility = View.GONE
        Log.i("check_from_where", "visibleHideMergeView: All pdf Visible")
        binding?.toolbarLayout?.visibility = View.VISIBLE
        binding?.selectAllText?.visibility = View.GONE
        binding?.menuButton?.visibility = View.GONE
        binding?.searchButton?.visibility = View.VISIBLE
        binding?.mergeLayout?.visibility = View.GONE
        binding?.titleText?.text = getString(R.string.document_scanner)
        binding?.swipeRefresh?.isEnabled = true
    }

    /**
     * Converts a fixed 8 dp to pixels with the current display density, truncated to Int. Example:
     * density 2.0 gives 16 and density 2.75 gives 22.
     */
    fun dpToPx(): Int {
        val dp = 8f
        val displayMetrics = context?.resources?.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics
        ).toInt()
    }

    /**
     * [isGrid] is the current grid state. True switches to a one-column list and false to a two-column
     * grid. The choice is saved under "gridAllFiles", which setupRecyclerViews and onResume read
     * back. Nothing happens until allPdfAdapter exists.
     */
    fun toggleGridLayout(isGrid: Boolean) {
        // Does nothing unless the host is MainActivity and setupRecyclerViews has already created
        // allPdfAdapter.
        val act = activity
        if (act != null && act is MainActivity && allPdfAdapter != null) {
            // Grid to list: one column, with 8 dp margins on the left, top and right of the swipe
            // layout.
            if (isGrid) {

                isGridView = false

                val pref = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                val edit = pref.edit()
                edit.putBoolean("gridAllFiles", isGridView)
                edit.apply()
                edit.commit()
                setSwipeMargins(binding?.swipeRefresh!!, dpToPx(), dpToPx(), dpToPx())
                binding?.pdfRecyclerView?.layoutManager = GridLayoutManager(act, 1)
                binding?.pdfRecyclerView?.adapter = allPdfAdapter
                // Update icon to grid
                binding?.layoutToggleButton?.setImageResource(R.drawable.togridviewicon)

            } else {

                // List to grid: two columns, with no left margin and 8 dp on top and right.
                isGridView = true

                val pref = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                val edit = pref.edit()
                edit.putBoolean("gridAllFiles", isGridView)
                edit.apply()
                edit.commit()
                binding?.pdfRecyclerView?.layoutManager = GridLayoutManager(act, 2)
                binding?.pdfRecyclerView?.adapter = allPdfAdapter
                // Update icon to list
                binding?.layoutToggleButton?.setImageResource(R.drawable.tolistviewicon)
                setSwipeMargins(binding?.swipeRefresh!!, 0, dpToPx(), dpToPx())

            }
        }
    }

    /**
     * Creates allPdfAdapter and sizes the list from the saved grid preference, which defaults to
     * list. toggleGridLayout depends on this having run.
     */
    fun setupRecyclerViews() {
        val act = activity
        if (act != null && act is MainActivity) {
            allPdfAdapter = ToolPdfAdapter(act, this, this, false)
            val prefs = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
            val gridView = prefs.getBoolean("gridAllFiles", false)

            // RecyclerView throws if stable ids are switched on after an adapter has observers, so
            // this must come before the adapter is attached below.
            allPdfAdapter!!.setHasStableIds(true)

            binding?.pdfRecyclerView?.apply {
                layoutManager = if (gridView) GridLayoutManager(act, 2) else GridLayoutManager(act, 1)
                setHasFixedSize(true)
                adapter = allPdfAdapter
            }

            // Margins set here: grid uses left 0, top 8 dp and right 8 dp, while list uses only
            // the 8 dp top margin.
            if (gridView) {
                setSwipeMargins(binding?.swipeRefresh!!, 0, dpToPx(), dpToPx())
            } else {
                setSwipeMargins(binding?.swipeRefresh!!, 0, dpToPx(), 0)
            }

            // Builds an insets configuration from the recycler view and installs it, through
            // InsetsListener, as that view's window-insets listener.
            binding?.pdfRecyclerView?.let { recyclerView ->
                val insetsBuilder = RecyclerInsetsBuilder(recyclerView)
                insetsBuilder.applyBottomPadding()
                val config = insetsBuilder.build()
                binding?.pdfRecyclerView?.let { view ->
                    view.setOnApplyWindowInsetsListener(InsetsListener(view, config))
                }
            }

        }
    }

    /**
     * The search list is always one column with no item animator. Its adapter is backed by
     * searchResults. Any exception is swallowed and can leave searchAdapter null, in which case
     * searchPdfs tries again.
     */
    fun setupSearchView() {
        try {
            if (activity != null) {
                val ctx = requireContext()
                searchAdapter = SearchAdapter(ctx, this, searchResults)
                searchAdapter?.setHasStableIds(true)

                binding?.searchRecyclerView?.apply {
                    layoutManager = GridLayoutManager(requireContext(), 1)
                    itemAnimator = null
                    setHasFixedSize(true)
                    adapter = searchAdapter
                }

                binding?.searchRecyclerView?.let { recyclerView ->
                    val insetsBuilder = RecyclerInsetsBuilder(recyclerView)
                    insetsBuilder.applyBottomPadding()
                    val config = insetsBuilder.build()
                    binding?.searchRecyclerView?.let { view ->
                        view.setOnApplyWindowInsetsListener(InsetsListener(view, config))
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * [st] is a two-character key. The first character picks the group ('d', 'f' or 'n'), and a
     * second character of 'a' picks one comparator while anything else picks the other. Example:
     * the default "fd" reaches 'f' with 'd', so SortComparator(0) is used.
     */
    fun sortPdfList(st: String, list: ArrayList<GrandModel>) {
        Log.i("check_for_sorting", "sorting All PDF: $st")
        try {
            // Keys shorter than two characters do nothing and are not saved.
            if (st.isNotEmpty() && st.length > 1) {
                val s0 = st[0]
                val s1 = st[1]

                // An unknown first character leaves the order unchanged, but the key is still
                // saved below. Lists of zero or one entry are never sorted.
                when (s0) {
                    'd' -> if (s1 == 'a') {
                        if (list.size > 1) list.sortWith(SortComparator(2))
                    } else if (list.size > 1) list.sortWith(NameComparator(29))

                    'f' -> if (s1 == 'a') {
                        if (list.size > 1) list.sortWith(NameComparator(27))
                    } else if (list.size > 1) list.sortWith(SortComparator(0))

                    'n' -> if (s1 == 'a') {
                        if (list.size > 1) list.sortWith(NameComparator(28))
                    } else if (list.size > 1) list.sortWith(SortComparator(1))
                }

                // The key is saved so that loadAllPdfs sorts with it on the next load.
                val act = activity
                if (act != null && act is MainActivity) {
                    val prefs = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putString("sorting", st)
                    editor.apply()
                }
            }
        } catch (_: Exception) {

        }

    }

    /**
     * The status bar colour is set on every view creation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Documentfunction.changeStatusBarColor(activity, "#960018")
        // Each dialog is built only while its field is null, so it survives view recreation. Both
        // are non-cancelable, and their window background is set through WindowUtils.
        if (loadingDialog == null) {
            activity?.let {
                loadingDialog = ProgressDialog(it, 1)
                    .apply {
                        window?.let { w ->
                            WindowUtils.setBackgroundColor(w, 0)
                        }
                        setCancelable(false)
                    }
            }
        }
        if (progressDialog == null) {
            activity?.let {
                progressDialog = ProgressDialog(it, 3)
                    .apply {
                        window?.let { w ->
                            WindowUtils.setBackgroundColor(w, 0)
                        }
                        setCancelable(false)
                    }
            }
        }

        // The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        AdFlagsMain.premiumState.observe(viewLifecycleOwner, Observer<Boolean>(ProtectedViewCallback(this, 0)))
        binding?.let {
            ViewUtils.setOnVisibilityChanged(it.searchLayout, ProtectedViewCallback(this, 2))
        }
    }

    /**
     * Only the true case does anything beyond super. onResume calls this with true on every
     * resume, so all handlers are attached again each time.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        Log.i("MENUVISIBILITY", "All pdf setMenuVisibility: ")
        if (menuVisible) {
            updateFileCount()

            // Becomes true when a selection left open was cleared here. The value is passed to
            // InitialLoadBlock.
            var selectionActive = false
            // Header reset happens only once the adapter exists.
            allPdfAdapter?.let { adapter ->
                if (isSelectionMode) {
                    adapter.clearSelection()
                    setSelectionMode(false)
                    selectionActive = true
                }
                showAllPdfView()
            }

            binding?.swipeRefresh?.setOnRefreshListener(RefreshListener(this, 3))
            binding?.backButton?.let {
                ViewExtensions.setOnClick(it, ProtectedAction(this, 2))
            }
            binding?.mergeLayout?.let {
                ViewExtensions.setOnClick(it, ProtectedAction(this, 3))
            }

            activity?.let { act ->
                if (act is MainActivity && act.hasStorageAccess() && allPdfs.isEmpty()) {
                    try {
                        // Showing a dialog can throw when its window is no longer valid. The
                        // failure is ignored and loading goes on.
                        loadingDialog?.show()
                    } catch (_: Exception) {

                    }
                    // Launched in a new CoroutineScope on the IO dispatcher, not tied to the
                    // fragment's lifecycle.
                    CoroutineScope(Dispatchers.IO).launch(block = InitialLoadBlock(null, act, this, selectionActive))
                }
            }

            canRefresh = true
            binding?.pdfRecyclerView?.removeOnScrollListener(pdfListScrollListener)
            binding?.pdfRecyclerView?.addOnScrollListener(pdfListScrollListener)
            binding?.clearSearchButton?.let {
                ViewExtensions.setOnClick(it, ProtectedAction(this, 4))
            }

            binding?.closeSearchButton?.let {
                ViewExtensions.setOnClick(it, ProtectedAction(this, 5))
            }
            binding?.searchEditText?.setOnEditorActionListener(
                ProtectSearchAction(this, 2)
            )

            binding?.searchEditText?.removeTextChangedListener(searchTextWatcher)
            binding?.searchEditText?.addTextChangedListener(
                searchTextWatcher
            )

            binding?.searchButton?.let {
                ViewExtensions.setOnClick(it, ProtectedAction(this, 6))
            }

            binding?.searchRecyclerView?.removeOnScrollListener(searchScrollListener)
            binding?.searchRecyclerView?.addOnScrollListener(
                searchScrollListener
            )
            binding?.layoutToggleButton?.let {
                ViewExtensions.setOnClick(it, ProtectedAction(this, 7))
            }
            binding?.searchIcon?.let {
                ViewExtensions.setOnClick(it, ProtectedAction(this, 0))
            }

            // Launched on every visible call, whether or not storage access was granted.
            CoroutineScope(Dispatchers.IO).launch(block = MenuVisibleBlock(this, null))

            binding?.toolbarLayout?.visibility = View.VISIBLE

        }
    }

    /**
     * setMenuVisibility(true) runs first so the handlers exist before any reload starts below.
     */
    override fun onResume() {
        super.onResume()
        Log.i("back_press_checker", "inside ProtectedFragment onResume")

        configureBackPress(ProtectedAction(this, 1))
        MyDocumentFragment()
        val mainFrag = MyDocumentFragment.getInstance()
        // Pending items on the MyDocumentFragment instance are dropped each time this screen
        // resumes.
        mainFrag?.pendingItems?.clear()
        setMenuVisibility(true)

        if (binding != null) {
            // When search is open with no results, the empty view is shown.
            if (binding!!.searchLayout.visibility == View.VISIBLE) {
                if (searchResults.isEmpty()) {
                    updateEmptyState(true)
                }
            }
        }

        // A reload runs only while the fragment is visible, and only if a refresh was requested,
        // the files changed, or nothing has been loaded yet. Example: on a first visit,
        // filesLoaded is false, so the loading dialog shows and ResumeReloadBlock is launched.
        if ((PrefsFlags.needsRefresh && isVisible) || (PrefsFlags.filesChanged && isVisible) || (!PrefsFlags.filesLoaded && isVisible)) {
            allPdfAdapter?.setSelectedPosition(-1)

            loadingDialog?.let { dialog ->
                try {
                    dialog.show()
                } catch (e: IllegalArgumentException) {
                    Log.i("TAG", "onReceive: ", e)
                } catch (e: Exception) {
                    Log.i("TAG", "onReceive: ", e)
                }
            }

            CoroutineScope(Dispatchers.IO).launch(block = ResumeReloadBlock(this, null))
        }

        val act = activity
        if (act != null && act is MainActivity) {
            val prefs = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
            // The icon offers the other mode: a saved list preference shows the grid icon, and a
            // saved grid preference shows the list icon.
            if (!prefs.getBoolean("gridAllFiles", false)) {
                binding?.layoutToggleButton?.setImageResource(R.drawable.togridviewicon)
            } else {
                binding?.layoutToggleButton?.setImageResource(R.drawable.tolistviewicon)
            }
        }
        allPdfAdapter?.clearSelection()

        // With fewer than two files, the native ad layout is hidden.
        if (allPdfs.size < 2){
            binding?.let {
                (it.nativeAdLayout.root as ConstraintLayout).visibility = View.GONE
            }
        }

    }

    override fun onDetach() {
        super.onDetach()
        Log.i("Detach", "onDetach: ")
    }

    override fun onStop() {
        super.onStop()
        Log.i("Detach", "onStop: ")
    }

    /**
     * Leaving the screen drops any selection. notifyDataSetChanged redraws every row so that no
     * row still looks selected.
     */
    override fun onPause() {
        super.onPause()

        selectedPositions.clear()
        binding?.selectAllText?.text = getString(R.string.selectall)

        allPdfAdapter?.let { adapter ->
            adapter.clearSelection()
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * Both the binding and the companion instance are released here, not when the view is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding = null
        instance = null
    }

    override fun onItemChanged(position: Int, obj: GrandModel) {

    }

    /**
     * Returns false when the press was used up here and true when goBack may pop. An open search
     * is closed first: its text is cleared, the layout hidden and the empty view reset.
     */
    fun handleBackPress(): Boolean {

        if (binding?.searchLayout?.visibility == View.VISIBLE) {
            filteredResults.clear()
            binding?.searchLayout?.visibility = View.GONE
            binding?.searchEditText?.setText("")
            updateEmptyState(false)
            return false
        }

        // Swipe refresh turned off by a long press is turned back on for any press that gets past
        // the search check.
        if (binding?.swipeRefresh?.isEnabled == false) {
            binding?.swipeRefresh?.isEnabled = true
        }

        // Reached only with search hidden, so the select-all label's visibility, which marks
        // selection mode, decides the result.
        return if (binding?.searchLayout?.visibility == View.VISIBLE || binding?.selectAllText?.visibility == View.VISIBLE) {

            if (allPdfAdapter != null) {
                allPdfAdapter?.setSelectionEnabled(false)

                allPdfAdapter!!.setSelectionEnabled(false)
            }

            setSelectionMode(false)
            showAllPdfView()
            binding?.swipeRefresh?.isEnabled = true
            selectedPositions.clear()
            return false
        } else {
            true
        }

    }

    /**
     * [showEmpty] asks for the empty view. An empty allPdfs forces the empty view and hides the layout
     * toggle whatever [showEmpty] is.
     */
    fun updateEmptyState(showEmpty: Boolean) {
        // Example: updateEmptyState(false) with files present hides the empty view and shows the
        // toggle. With allPdfs empty, the check at the end shows the empty view anyway.
        if (showEmpty) {
            binding?.emptyImage?.setImageResource(R.drawable.emptyfolder)
            binding?.emptyText?.text = getString(R.string.nopdffilefound)
        }

        binding?.emptyText?.visibility = if (showEmpty) View.VISIBLE else View.GONE
        binding?.emptyImage?.visibility = if (showEmpty) View.VISIBLE else View.GONE
        binding?.layoutToggleButton?.visibility = if (showEmpty) View.GONE else View.VISIBLE

        if (allPdfs.isEmpty()) {
            binding?.emptyText?.visibility = View.VISIBLE
            binding?.emptyImage?.visibility = View.VISIBLE
            binding?.layoutToggleButton?.visibility = View.GONE
        }

    }

    /**
     * Checks the size of the PDF at the given position and starts protecting it
     */
    fun protectPdf(position: Int) {
        // Both extra dialogs are recreated on each call when the host is MainActivity. A
        // ConcurrentModificationException anywhere in the method is caught and ignored.
        try {
            activity?.let {
                if (it is MainActivity) {
                    passwordDialog = ProgressDialog(it, 4)
                    passwordDialog?.window?.setBackgroundDrawable(
                        ColorDrawable(android.graphics.Color.TRANSPARENT)
                    )
                    passwordDialog?.setCancelable(false)
                }
            }

            activity?.let {
                if (it is MainActivity) {
                    confirmDialog = ProgressDialog(it, 5)
                    confirmDialog?.window?.setBackgroundDrawable(
                        ColorDrawable(android.graphics.Color.TRANSPARENT)
                    )
                    confirmDialog?.setCancelable(false)
                }
            }

            // Out-of-range positions fall through to the toast.
            if (position >= 0 && position < allPdfs.size) {
                val pdfPath = allPdfs[position].pdfPath
                val fileSize: Long? = if (pdfPath != null) File(pdfPath).length() else null
                // The length is divided by 1048576 bytes (1024 × 1024) and truncated. Example: a
                // 157286400-byte file gives 150, which passes; 210763776 bytes gives 201, which is
                // rejected.
                val sizeInMb = (fileSize!!.toDouble() / 1048576).toInt()

                if (sizeInMb <= 200) {
                    progressDialog?.show()
                    // The protect work runs on IO, and the method returns so that the toast is
                    // skipped.
                    CoroutineScope(Dispatchers.IO).launch(block = ProtectBlock(position, this, null))
                    return
                }
            }
            Toast.makeText(context, "Can't protect large file", Toast.LENGTH_SHORT).show()
        } catch (_: ConcurrentModificationException) {

        }
    }

    /**
     * Loads the PDF list, scanning the media store for PDF files unless [skipScan] is set,
     * and sorts it by the saved sort order.
     */
    suspend fun loadAllPdfs(skipScan: Boolean): Boolean {
        // A reentrancy guard. The method returns false on every path, so callers learn nothing
        // from the result.
        if (isLoading) {
            return false
        }
        isLoading = true
        // LoadStartBlock runs on the main thread before any scanning starts.
        withContext(Dispatchers.Main, LoadStartBlock(this, null))

        // When a scan is asked for, allPdfs is emptied and rebuilt from the media store. With
        // skipScan set, the current list is only sorted again.
        if (!skipScan) {
            allPdfs.clear()
            var list: ArrayList<File>?
            var cursor: Cursor? = null
            try {
                list = ArrayList()
                val selectionArgs = arrayOfNulls<String>(1)
                selectionArgs[0] = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf")
                val contentUri = MediaStore.Files.getContentUri("external")
                val projection = arrayOf("_data")
                cursor = context?.contentResolver?.query(
                    contentUri, projection, "mime_type=? OR mime_type=?", selectionArgs, null
                )
                // One slot per cursor row, filled in step with the cursor position.
                val files: Array<File?>? = if (cursor != null) arrayOfNulls(cursor.count) else null
                cursor?.moveToFirst()
                if (cursor == null || cursor.count != 0) {
                    var index = 0
                    var hasNext: Boolean?
                    do {
                        if (files != null) {
                            files[index] = File(cursor!!.getString(cursor.getColumnIndexOrThrow("_data")))
                        }
                        // The check is case-sensitive: a name ending in ".PDF" is skipped.
                        val isPdf: Boolean? = files?.get(index)?.name?.endsWith(".pdf", ignoreCase = false)
                        if (isPdf!!) {
                            val fileSize: Long? = files!![index]?.length()
                            // Skip files of 2 KB or less
                            if (fileSize!! / 1024 > 2L) {
                                list.add(files[index]!!)
                            } else {
                                Log.i("hello", "getAllPdfs: ")
                            }
                        } else {
                            Log.i("hello", "getAllPdfs: ")
                        }
                        index++
                        hasNext = cursor?.moveToNext()
                    } while (hasNext!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                list = null
            } finally {
                // The cursor is closed whether the scan succeeds or fails.
                cursor?.close()
            }

            val act = activity
            // Results are only added and sorted when the host is MainActivity.
            if (act != null && act is MainActivity) {
                if (list != null) {
                    for (file in list) {
                        // Each kept file becomes one GrandModel carrying its absolute path. The
                        // other constructor arguments are the same for every file.
                        allPdfs.add(
                            GrandModel(-1, 0, file.absolutePath, "", false, 0, 0, 0L, "", 0L, false, true)
                        )
                    }
                }
                // Sorts with the key saved by sortPdfList, defaulting to "fd".
                val sorting = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                    .getString("sorting", "fd")
                if (sorting != null) {
                    try {
                        sortPdfList(sorting, allPdfs)
                    } catch (_: Exception) {
                    }
                }
            }
            // ScanFinishedBlock runs on the main thread after the list is final.
            withContext(Dispatchers.Main, ScanFinishedBlock(this, null))
            return false
        }

        // Re-sort path: RefreshStartBlock and RefreshFinishedBlock wrap the sort, both on the main
        // thread.
        withContext(Dispatchers.Main, RefreshStartBlock(this, null))
        val act = activity
        if (act != null && act is MainActivity) {
            val sorting = act.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                .getString("sorting", "fd")
            if (sorting != null) {
                sortPdfList(sorting, allPdfs)
            }
        }
        withContext(Dispatchers.Main, RefreshFinishedBlock(this, null))
        return false
    }

    /**
     * Only acts when the host is MainActivity.
     */
    fun hideKeyboardAndClearFocus() {
        val act = activity
        if (act != null && act is MainActivity) {
            Documentfunction.hideKeyboard(act)
            binding?.searchEditText?.clearFocus()
        }

    }



    companion object {

        /**
         * Set in onCreateView and cleared in onDestroy.
         */
        var instance: ProtectedFragment? = null
        /**
         * Shared across fragment instances and outlives any one of them. Written by loadAllPdfs
         * and read by the selection, count, empty-state and protect code.
         */
        val allPdfs = ArrayList<GrandModel>()

        /**
         * Sets the left, top and right margins, with the bottom always 0. It does nothing when the
         * layout params are not MarginLayoutParams, and requestLayout applies the change.
         */
        fun setSwipeMargins(layout: SwipeRefreshLayout, left: Int, top: Int, right: Int) {
            if (layout.layoutParams is ViewGroup.MarginLayoutParams) {
                val layoutParams = layout.layoutParams
                (layoutParams as ViewGroup.MarginLayoutParams).setMargins(left, top, right, 0)
                layout.requestLayout()
            }
        }

        /**
         * Starts a search of the PDF list for the given text
         */
        fun searchPdfs(fragment: ProtectedFragment, constraint: String) {
            // Old results are cleared before the new search. The adapter is created on first use,
            // and SearchBlock runs on IO with the raw text. Exceptions are swallowed.
            try {
                fragment.searchResults.clear()
                if (fragment.searchAdapter == null) {
                    fragment.setupSearchView()
                }

                fragment.isLoading = true

                CoroutineScope(Dispatchers.IO).launch(block = SearchBlock(fragment, constraint, null))
            } catch (_: Exception) {
            }
        }

        /**
         * Returns at once with no binding. The layout's visibility first follows
         * AdConfig.showNativeProtected. Premium users, a disabled placement or no network end in
         * the layout being hidden at the bottom.
         */
        fun updateNativeAds(fragment: ProtectedFragment) {
            val pref = fragment.binding ?: return
            val binBsel = pref.nativeAdLayout
            val constraintLayout = binBsel.root as ConstraintLayout

            ViewUtils.setVisible(constraintLayout, AdConfig.showNativeProtected)

            if (!AdFlagsMain.isPremium && AdConfig.nativeProtectedEnabled) {
                val context = fragment.context
                if (context != null && ViewUtils.isNetworkAvailable(context)) {
                    val ctx = fragment.context
                    if (ctx != null) {
                        val isSplitLoading = NativeAdManager.isAdLoading
                        val flContainer = binBsel.admobNativeContainerMain as FrameLayout
                        val shimmer = binBsel.loadingAd as TextView
                        val shimmerLayout = binBsel.nativeContainerMain as ConstraintLayout
                        // While a load is already running, only a callback (variant 0) is
                        // registered and the loading placeholder shown. No second load is started.
                        if (isSplitLoading) {
                            NativeAdManager.adLoadedCallback = null
                            NativeAdManager.adLoadedCallback = NativeAdLoadCallback(pref, fragment, ctx, 0)
                            shimmerLayout.visibility = View.VISIBLE
                            shimmer.visibility = View.VISIBLE
                            flContainer.removeAllViews()
                            return
                        }
                        // With no cached ad, a callback (variant 1) is registered, the placeholder
                        // shown, and a load started with the native_inner string resource.
                        if (NativeAdManager.nativeAd == null) {
                            NativeAdManager.adLoadedCallback = null
                            Log.i("checkAds", "nativeAdContainerCall: home1")
                            NativeAdManager.adLoadedCallback = NativeAdLoadCallback(pref, fragment, ctx, 1)
                            shimmerLayout.visibility = View.VISIBLE
                            shimmer.visibility = View.VISIBLE
                            flContainer.removeAllViews()
                            NativeAdManager.loadNativeAd(ctx, pref.root.context.getString(R.string.native_inner), "")
                            return
                        }
                        // A cached ad is shown only while the fragment is visible, then cleared so
                        // it is used once. When the fragment is hidden, the method returns and
                        // leaves the cache and layout as they are.
                        if (fragment.isVisible) {
                            Log.i("checkAds", "nativeAdContainerCall: home3")
                            val ad = NativeAdManager.nativeAd
                            NativeAdManager.showNativeAd(ad, ctx, shimmerLayout, flContainer, AdPlacement.NATIVE_7B)
                            NativeAdManager.nativeAd = null
                            return
                        }
                    }
                    return
                }
            }
            ViewUtils.hide(constraintLayout)
        }
    }
}
