/*
 * Lists the PDF files that the media store reports under Download folders and lets the user open,
 * search, sort, select, merge, split, delete, share, rename, lock and favourite them, with a
 * native ad block when there are enough files. loadAllPdfs queries the media store on an IO
 * coroutine, builds GrandModel rows, sorts them by the saved "sorting" code and then, on the main
 * thread, replaces the companion list allPdfs and hands it to AllPdfAdapter through
 * refreshAllPdfAdapter. Searches filter allPdfs by file name into searchResults, which
 * SearchAdapter shows. Selection state is spread over selectedItems, isMultiSelectMode and
 * allSelected, and setMultiSelectMode, setMergeViewVisible and clearSelection keep it in step with
 * the header views. isAllPdfLoading is shared by loadAllPdfs, startSearch and
 * refreshAllPdfAdapter. onResume calls setMenuVisibility(true), which wires the listeners and may
 * start the first scan, and onDestroy drops the binding and the static instance.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog

import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.AllPdfFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.MyDocumentFragment

import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdPlacement
import unnamed.BaseFragment
import unnamed.CreateFileCallback
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.DownloadsBinding
import unnamed.FavAndRecentDb
import unnamed.InsetsListener
import unnamed.ItemActionListener
import unnamed.ItemSelectionListener
import unnamed.NativeAdManager
import unnamed.AllPdfAdapter
import unnamed.SearchResultListener
import unnamed.PrefsFlags
import android.app.ProgressDialog
import unnamed.RecyclerInsetsBuilder
import unnamed.SplitSettings
import unnamed.SearchAdapter
import unnamed.gone
import unnamed.isNetworkAvailable
import unnamed.logException
import unnamed.setBackgroundDrawableColor
import unnamed.setSearchListener
import unnamed.singleClick
import unnamed.visibleIf
import unnamed.deletePdfs
import unnamed.lockOrUnlockPdf
import unnamed.openMerge
import unnamed.renamePdf
import unnamed.shareFiles
import unnamed.showSortMenu
import unnamed.toggleFavourite
import android.content.Context
import com.lowagie.text.pdf.PdfReader
import com.quaverel.pdfscanner.model.DialogeModel

class DownloadsFragment : BaseFragment(), SearchResultListener, ItemActionListener,
    ItemSelectionListener {
    /**
     * Built once in onViewCreated; onResume and setMenuVisibility show it before a scan, and
     * loadAllPdfs hides it, not dismisses it, after publishing, so the same dialog is reused.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * Shown while splitSelectedFile runs; the IO coroutine dismisses it on the main thread after
     * success or failure.
     */
    private var splitDialog: ProgressDialog? = null
    /**
     * Created by showOptionsMenu each time a row menu opens, but only when the host is
     * MainActivity: transparent background, not cancelable.
     */
    var menuDialog: ProgressDialog? = null
    private var pendingDialog: ProgressDialog? = null
    var unusedHelper: CreateFileCallback? = null
    /**
     * Row index of the last options menu or long press; splitSelectedFile and shareListener read
     * it to pick their file, so it must be set before those run.
     */
    private var lastPosition = 0
    /**
     * Assigned on an IO coroutine started in setMenuVisibility; getFavAndRecentDb reads it, and
     * reading a lateinit before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var favAndRecentDB: FavAndRecentDb
    /**
     * Created lazily by setupSearchRecycler on the first search; the search code checks
     * isInitialized before notifying it.
     */
    private lateinit var searchAdapter: SearchAdapter

    /**
     * Created in setupAllPdfRecycler; most callers check isInitialized first, while
     * selectOrUnselectAll and mergeListener use it directly and need the recycler set up before
     * they run.
     */
    private lateinit var recyclerAdapterForAllPdf: AllPdfAdapter
    /**
     * Set by loadAllPdfs and startSearch and cleared when their results are published; while it is
     * true, loadAllPdfs returns at once without scanning.
     */
    private var isAllPdfLoading = false
    /**
     * Inflated only while null, so the same binding and views are reused across view recreation
     * until onDestroy clears it; every use goes through ?. or a captured local.
     */
    private var binding: DownloadsBinding? = null
    /**
     * True after select all; tvSelectAll's label follows it, and pause, resume, setMenuVisibility
     * and handleBackPress reset it to false.
     */
    private var allSelected = false
    /**
     * Mirrors the "gridAllFiles" preference and is passed to toggleGridView as the current state,
     * so a click flips it.
     */
    private var isGridview = false
    /**
     * Changed only by setMultiSelectMode; setMenuVisibility reads it to leave selection mode when
     * the page becomes visible.
     */
    private var isMultiSelectMode = false
    /**
     * Holds the selected models, not indices; removal and delete match by GrandModel equality.
     */
    private val selectedItems = ArrayList<GrandModel>()


    /**
     * Passed into SearchAdapter's constructor; startSearch clears and refills this same list in
     * place and then notifies the adapter.
     */
    private val searchResults = ArrayList<GrandModel>()
    private val filteredItems = ArrayList<GrandModel>()
    private val batchSize = 20
    /**
     * The current listener is kept so setMenuVisibility can remove it before adding a new one on
     * each showing.
     */
    private var listScrollListener: RecyclerView.OnScrollListener? = null
    private var searchWatcher: TextWatcher? = null
    private var searchScrollListener: RecyclerView.OnScrollListener? = null

    private var firstLoad = true

    /**
     * Shows or hides the empty image and text and swaps the grid toggle the other way; with show =
     * true the image and message are also reset to the no-PDF ones.
     */
    fun showEmptyState(show: Boolean) {
        if (show) {
            binding?.ivEmpty?.setImageResource(R.drawable.emptyfolder)
            binding?.tvEmpty?.text = getString(R.string.nopdffilefound)
        }
        binding?.tvEmpty?.visibility = if (show) View.VISIBLE else View.GONE
        binding?.ivEmpty?.visibility = if (show) View.VISIBLE else View.GONE
        binding?.ivGridToggle?.visibility = if (show) View.GONE else View.VISIBLE
        // An empty allPdfs overrides the argument, so showEmptyState(false) still shows the empty
        // state when no files are loaded, for example after refreshAllPdfAdapter on a scan that
        // found nothing.
        if (allPdfs.isEmpty()) {
            binding?.tvEmpty?.visibility = View.VISIBLE
            binding?.ivEmpty?.visibility = View.VISIBLE
            binding?.ivGridToggle?.visibility = View.GONE
        }

    }

    /**
     * The ad block appears only for 3 or more files; otherwise it is hidden.
     */
    fun loadNativeAd(fileCount: Int) {
        // Callers pass allPdfs.size; with 2 files the else branch hides the block, with 3 or more
        // the ad path below runs.
        if (fileCount >= 3) {
            val binding = binding ?: return
            val adLayout = binding.nativeAdLayout
            val root = adLayout.root
            // The block's visibility follows AdConfig.isNativeLayoutVisible before any other
            // check; the later branches either return with it as set here or hide it at the end.
            root.visibleIf(AdConfig.isNativeLayoutVisible)
            // An ad is shown only outside the full version, with this placement enabled and with a
            // network connection; any failed condition falls through to root.gone below.
            if (!AdFlagsMain.isFullVersion && AdConfig.isNativeAllPdfEnabled) {
                val ctx = context
                if (ctx != null && isNetworkAvailable(ctx)) {
                    val admobNativeContainerMain = adLayout.admobNativeContainerMain
                    val loadingAd = adLayout.loadingAd
                    val nativeContainerMain = adLayout.nativeContainerMain
                    if (NativeAdManager.isAffected) {
                        // An ad request is already running; continue once it delivers
                        NativeAdManager.nativeCall = null
                        // The callback calls loadNativeAd(3), so the retry passes the count check
                        // whatever the list size is at that moment.
                        NativeAdManager.nativeCall = { loadNativeAd(3) }
                        nativeContainerMain.visibility = View.VISIBLE
                        loadingAd.visibility = View.VISIBLE
                        // While waiting, the ad container is emptied and the loading view shown.
                        admobNativeContainerMain.removeAllViews()
                        return
                    }
                    val adContext = context ?: return
                    // No cached ad yet: a callback is registered that fills the container once an
                    // ad arrives, but only if the fragment is visible then, and a load is
                    // requested with the native_inner id.
                    if (NativeAdManager.homeNativeAd1 == null) {
                        Log.i("checkAds", "nativeAdContainerCall: home1")
                        NativeAdManager.nativeCall = null
                        val hostActivity = adContext as FragmentActivity
                        NativeAdManager.nativeCall = {
                            if (isVisible) {
                                NativeAdManager.populateNativeAdView(
                                    NativeAdManager.homeNativeAd1, hostActivity, nativeContainerMain,
                                    admobNativeContainerMain,
                                    AdPlacement.NATIVE_7B
                                )
                                // The shared slot is cleared after use, so a later call finds it
                                // null and requests a new ad.
                                NativeAdManager.homeNativeAd1 = null
                            }
                        }
                        nativeContainerMain.visibility = View.VISIBLE
                        loadingAd.visibility = View.VISIBLE
                        admobNativeContainerMain.removeAllViews()
                        NativeAdManager.loadAdsCategory(
                            adContext,
                            binding.root.context.getString(R.string.native_inner),
                            ""
                        )
                        return
                    }
                    // A cached ad already exists: it is shown at once when the fragment is visible
                    // and then cleared from the slot; when not visible the ad stays cached for the
                    // next call.
                    if (this.isVisible) {
                        Log.i("checkAds", "nativeAdContainerCall: home3")
                        NativeAdManager.populateNativeAdView(
                            NativeAdManager.homeNativeAd1, adContext, nativeContainerMain,
                            admobNativeContainerMain,
                            AdPlacement.NATIVE_7B
                        )
                        NativeAdManager.homeNativeAd1 = null
                    }
                    // Returning here keeps the block as set above instead of hiding it.
                    return
                }
            }
            // Reached in the full version, with the placement disabled, with no context or with no
            // network.
            root.gone()
        } else {
            // Fewer than 3 files: the block is hidden without touching the ad state.
            binding?.nativeAdLayout?.root?.gone()
        }

    }


    /**
     * Builds AllPdfAdapter with the fragment as both listeners, then picks 2 columns or 1 from the
     * "gridAllFiles" preference and sets the matching margins and an inset listener on the list.
     */
    fun setupAllPdfRecycler() {
        // Without a MainActivity host the adapter stays uninitialized, so the isInitialized checks
        // elsewhere skip it.
        if (activity == null) return
        val mainActivity = activity as? MainActivity ?: return
        recyclerAdapterForAllPdf = AllPdfAdapter(
            mainActivity,
            this,
            this,
            true,
            8
        )

        val saved = mainActivity
            .getSharedPreferences("MyDocumentScanner", 0)
            .getBoolean("gridAllFiles", false)
        // Must come before the adapter is attached: RecyclerView.Adapter.setHasStableIds throws
        // IllegalStateException once the adapter has observers.
        recyclerAdapterForAllPdf.setHasStableIds(true)


        binding?.rvAllPdf?.apply {
            layoutManager =
                if (saved) GridLayoutManager(mainActivity, 2) else GridLayoutManager(mainActivity, 1)
            setHasFixedSize(true)
            adapter = recyclerAdapterForAllPdf
        }

        // Grid mode adds an 8 dp right margin to the refresh layout; both modes get an 8 dp top
        // margin and no left margin. The !! throws if the binding is gone.
        if (saved) {
            setLayoutMargins(binding?.swipeRefresh!!, 0, dpToPx(), dpToPx())

        } else {

            setLayoutMargins(binding?.swipeRefresh!!, 0, dpToPx(), 0)
        }
        binding?.let {
            // The padding built from the list is passed with the list to InsetsListener, which
            // then receives the list's window-inset changes.
            val insetsBuilder = RecyclerInsetsBuilder(it.rvAllPdf)
            insetsBuilder.applyBottomInsets()
            val initialPadding = insetsBuilder.build()
            binding?.rvAllPdf?.setOnApplyWindowInsetsListener(
                InsetsListener(
                    binding?.rvAllPdf!!,
                    initialPadding
                )
            )
        }
    }

    /**
     * A single-column list without item animations for search results; any exception is swallowed,
     * leaving searchAdapter uninitialized so startSearch skips the notify.
     */
    fun setupSearchRecycler() {
        try {
            if (activity == null) return
            searchAdapter = SearchAdapter(requireContext(), this, searchResults)
            searchAdapter.setHasStableIds(true)
            binding?.rvSearch?.apply {
                layoutManager = GridLayoutManager(requireContext(), 1)
                itemAnimator = null
                setHasFixedSize(true)
                adapter = searchAdapter
            }
            binding?.let {
                val insetsBuilder = RecyclerInsetsBuilder(it.rvSearch)
                insetsBuilder.applyBottomInsets()
                val initialPadding = insetsBuilder.build()
                binding?.rvSearch?.setOnApplyWindowInsetsListener(
                    InsetsListener(
                        binding?.rvSearch!!,
                        initialPadding
                    )
                )
            }
        } catch (_: Exception) {
        }
    }

    fun updateFileCount() {
        // Shows the count of the shared list, for example "Files(12)" for 12 loaded PDFs.
        binding?.tvFileCount?.text = "Files(${allPdfs.size})"
    }

    /**
     * b is the current grid state: true switches to a 1-column list and false to a 2-column grid,
     * and the new mode is saved to "gridAllFiles".
     */
    fun toggleGridView(b: Boolean) {
        val activity = activity

        if (activity !is MainActivity) return
        // Does nothing before setupAllPdfRecycler has built the adapter.
        if (!::recyclerAdapterForAllPdf.isInitialized) return

        if (b) {
            isGridview = false
            val editor = activity
                .getSharedPreferences("MyDocumentScanner", 0)
                .edit()
            editor.putBoolean("gridAllFiles", false)
            editor.apply()
            // commit writes the preference synchronously, so the saved mode is on disk when this
            // returns; apply alone would write in the background.
            editor.commit()

            setLayoutMargins(binding?.swipeRefresh!!, 0, dpToPx(), 0)
            binding?.rvAllPdf?.layoutManager = GridLayoutManager(activity, 1)
            // The adapter is set again after the layout manager is replaced.
            binding?.rvAllPdf?.adapter = recyclerAdapterForAllPdf

            binding?.ivGridToggle?.setImageResource(R.drawable.togridviewicon)
            return
        } else {
            isGridview = true

            val editor = activity
                .getSharedPreferences("MyDocumentScanner", 0)
                .edit()
            editor.putBoolean("gridAllFiles", true)
            editor.apply()
            editor.commit()
            binding?.rvAllPdf?.layoutManager = GridLayoutManager(activity, 2)
            binding?.rvAllPdf?.adapter = recyclerAdapterForAllPdf
            binding?.ivGridToggle?.setImageResource(R.drawable.tolistviewicon)

            // Grid mode gets the same 8 dp top and right margins that setupAllPdfRecycler uses.
            setLayoutMargins(binding?.swipeRefresh!!, 0, dpToPx(), dpToPx())


        }
    }

    fun clearSearchFocus() {
        // Only a MainActivity host hides the keyboard and clears search focus; other hosts are
        // ignored.
        val ctx = activity ?: return
        if (ctx is MainActivity) {
            Documentfunction.hideKeyboard(ctx)
            binding?.etSearch?.clearFocus()
        }
    }

    /**
     * Leaves any selection or merge picking: adapter out of selection mode, header restored,
     * selection emptied and pull-to-refresh enabled again.
     */
    fun clearSelection() {
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.setSelectionMode(false)
        }
        setMultiSelectMode(false)
        setMergeViewVisible(false)
        selectedItems.clear()
        binding?.swipeRefresh?.isEnabled = true
    }

    /**
     * Swaps the header between selection (count title, select-all label, menu icon) and normal
     * (title, top options, search button); the flag is stored last.
     */
    fun setMultiSelectMode(enabled: Boolean) {
        if (enabled) {
            binding?.topOptions?.visibility = View.GONE
            Log.i("log_check_mid_view_vis", "visibleHideMergeView: 2")
            binding?.btnSearch?.visibility = View.GONE
            binding?.tvSelectAll?.visibility = View.VISIBLE
            // The title shows the count followed by the fileselected text, for example "3 " and
            // that text for three picked files.
            binding?.tvTitle?.text = "${selectedItems.size} ${getString(R.string.fileselected)}"
            binding?.ivMenu?.setImageResource(R.drawable.menu)

        } else {
            Log.i("check_from_where", "multipleSelectedViewsHide: all pdf")
            binding?.topOptions?.visibility = View.VISIBLE
            binding?.tvSelectAll?.visibility = View.GONE
            binding?.btnSearch?.visibility = View.VISIBLE
            binding?.tvTitle?.text = getString(R.string.document_scanner)
            // Resource id 0 clears the menu icon's image outside selection mode.
            binding?.ivMenu?.setImageResource(0)

        }
        isMultiSelectMode = enabled
    }


    /**
     * Merge picking shows the Next button, hides the other header controls, shows the selection
     * count and turns off pull-to-refresh; false restores the header and makes the menu icon
     * visible again.
     */
    fun setMergeViewVisible(visible: Boolean) {
        binding?.btnNext?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            Log.i("check_from_where", "visibleHideMergeView: All pdf done")
            binding?.topOptions?.visibility = View.GONE
            Log.i("log_check_mid_view_vis", "visibleHideMergeView: 1")
            binding?.btnSearch?.visibility = View.GONE
            binding?.tvSelectAll?.visibility = View.GONE
            binding?.ivMenu?.visibility = View.GONE
            binding?.btnNext?.visibility = View.VISIBLE
            binding?.tvTitle?.text = "${selectedItems.size} ${getString(R.string.fileselected)}"

            binding?.btnNext?.text = "Next"
            binding?.swipeRefresh?.isEnabled = false

        } else {
            Log.i("check_from_where", "visibleHideMergeView: All pdf Visible")
            binding?.topOptions?.visibility = View.VISIBLE
            binding?.tvSelectAll?.visibility = View.GONE
            binding?.ivMenu?.visibility = View.VISIBLE
            binding?.btnSearch?.visibility = View.VISIBLE
            binding?.btnNext?.visibility = View.GONE
            binding?.tvTitle?.text = getString(R.string.document_scanner)
            binding?.swipeRefresh?.isEnabled = true

        }
    }

    fun hideRootLayout() {
        binding?.nativeAdLayout?.let {
            it.root.gone()
        }
    }

    /**
     * Opens allPdfs[position] in the PDF viewer with id -1 and fromAllpdf set; an index outside
     * the list returns without navigating.
     */
    override fun openPdfAt(position: Int) {

        val fromDownloadsAction = "view"
        if (fromDownloadsAction == "view") {

            val bundle: Bundle
            try {
                if (position >= allPdfs.size || position < 0) return
                bundle = Bundle().apply {
                    putString("pdfPath", allPdfs[position].pdfPath)
                    putInt("id", -1)
                    putInt("folderId", allPdfs[position].folderId)
                    putBoolean("fromAllpdf", true)
                }
                // onResume reads this to preload the adapter from the row that was opened and then
                // resets it to -1.
                lastOpenedPosition = position
            } catch (_: ConcurrentModificationException) {
                return
            }

            // A navigation failure, for example when the fragment is no longer on the current
            // destination, is logged rather than thrown.
            try {
                findNavController()
                    .navigate(R.id.action_downloadsFragment_to_pdfViewFragment, bundle, null)
            } catch (e: Exception) {
                try {
                    logException(e)
                } catch (_: ConcurrentModificationException) {
                }
            }
        }
    }

    /**
     * Opens a search hit; it is stored in PrefsFlags.currentSpecialModel before navigating.
     */
    override fun openSearchResult(position: Int) {
        if (position >= searchResults.size || position < 0) return
        PrefsFlags.currentSpecialModel = searchResults[position]
        // A row with idParent -1 is opened as a standalone file with fromAllpdf and
        // AllPdfFragment.openedFromAllPdf set; any other row passes its parent id and no
        // fromAllpdf flag.
        if (searchResults[position].idParent == -1) {
            val bundle = Bundle().apply {
                putString("pdfPath", searchResults[position].pdfPath)
                putInt("id", -1)
                putInt("folderId", searchResults[position].folderId)
                putBoolean("fromAllpdf", true)
            }
            AllPdfFragment.openedFromAllPdf = true
            findNavController().navigate(R.id.pdfViewFragment, bundle, null)
        } else {
            val bundle = Bundle().apply {
                putString("pdfPath", searchResults[position].pdfPath)
                putInt("id", searchResults[position].idParent)
                putInt("folderId", searchResults[position].folderId)

            }


            findNavController().navigate(R.id.pdfViewFragment, bundle, null)
        }

    }

    /**
     * Builds the row's bottom-sheet menu: a display name, a size in MB or KB and the last-modified
     * date, then calls showFileMenu and records the row in lastPosition; any exception closes
     * nothing and shows no menu.
     */
    override fun showOptionsMenu(view: ImageView, position: Int) {
        if (position < 0) return
        try {
            if (position >= allPdfs.size) return
            val activity = activity ?: return

            if (activity is MainActivity) {
                menuDialog = ProgressDialog(activity, 3)
                menuDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                menuDialog?.setCancelable(false)
            }
            allPdfs[position].encryption
            var currentPath: String? = null
            try {
                val path = allPdfs[position].pdfPath
                if (path != null) {
                    // An empty pdfPath falls back to folderName; a null pdfPath leaves currentPath
                    // null.
                    currentPath = if (path.isEmpty()) {
                        allPdfs[position].folderName
                    } else {
                        path
                    }
                }
            } catch (_: NullPointerException) {
            }

            // With a real path the name is its last segment; otherwise the folderName fallback is
            // shown as is.
            val fileName = if (allPdfs[position].pdfPath != null &&
                allPdfs[position].pdfPath!!.isNotEmpty()
            ) {
                File(currentPath.toString()).name
            } else {
                currentPath
            }
            // When currentPath is null the File is named "null"; File.lastModified and length
            // return 0 for a file that does not exist, giving the epoch date and size zero.
            val lastModDate = (Date(File(currentPath.toString()).lastModified()))
            val formatter = SimpleDateFormat(
                "dd-MM-yyyy",
                Locale.getDefault()
            )
            val todaysDate = formatter.format(lastModDate)
            val df = DecimalFormat("0.00")
            val sizeInMb =
                df.format((File(currentPath.toString()).length() / 1024f) / 1024) +
                        activity.getString(R.string.mb)
            // A value starting with '0' switches to KB: 512000 bytes gives "0.49" MB, so the text
            // becomes 512000 / 1024 = "500.00" KB, while 3145728 bytes stays "3.00" MB.
            val sizeText =
                if (sizeInMb.isNotEmpty() && sizeInMb[0] == '0') df.format((File(currentPath.toString()).length() / 1024f)) +
                        activity.getString(R.string.kb) else sizeInMb

            if (fileName != null) {
                showFileMenu(
                    this,
                    activity,
                    position,
                    fileName,
                    "$sizeText${activity.getString(R.string.pdf)} $todaysDate"
                )
            }
            // The keyboard is dismissed after the menu opens, and lastPosition then points the
            // sheet's split and share actions at this row.
            clearSearchFocus()
            lastPosition = position


        } catch (_: Exception) {
        }
    }

    override fun onModelChanged(position: Int, obj: GrandModel) {
    }

    /**
     * "remove" drops allPdfs[position] from the selection; any other string adds it. The title
     * count is updated after either.
     */
    override fun updateSelection(position: Int, removeAdd: String) {
        val translateVisible = (removeAdd == "remove")

        if (translateVisible) {
            if (selectedItems.contains(allPdfs[position])) {
                selectedItems.remove(allPdfs[position])
                // Removing the last selected file leaves selection mode entirely through
                // clearSelection.
                if (selectedItems.isEmpty()) {
                    clearSelection()
                    return
                } else {
                    binding?.tvSelectAll?.text = getString(R.string.selectall)
                    allSelected = false
                }
            }
        } else {
            selectedItems.add(allPdfs[position])
            // Select-all state is reached by count: with 5 files, adding the fifth makes the sizes
            // equal and flips the label to unselect all.
            if (selectedItems.size == allPdfs.size) {
                allSelected = true
                binding?.tvSelectAll?.text = getString(R.string.unsleectall)
            }
            if (selectedItems.isNotEmpty()) binding?.ivMenu?.visibility = View.VISIBLE
        }

        binding?.tvTitle?.text = "${selectedItems.size} ${getString(R.string.fileselected)}"

    }

    override fun onImageBound(view: ImageView, position: Int) {
    }

    override fun onImageRecycled(view: ImageView) {
    }

    /**
     * Starts selection mode with only the pressed file selected and pull-to-refresh off.
     */
    override fun onItemLongPress(position: Int) {
        try {
            // getString throws IllegalStateException when the fragment is not attached; in that
            // case the press is ignored.
            binding?.tvSelectAll?.text = getString(R.string.selectall)
        } catch (_: Exception) {
            return
        }
        try {
            selectedItems.clear()
            selectedItems.add(allPdfs[position])
            lastPosition = position
            binding?.swipeRefresh?.isEnabled = false
            setMultiSelectMode(true)

            // With a single file that file is already every file, so the state starts as all
            // selected.
            if (allPdfs.size < 2) {
                binding?.tvSelectAll?.text = getString(R.string.unsleectall)
                allSelected = true
            }
        } catch (_: Exception) {
        }

    }

    /**
     * Returns null when the host is not MainActivity, since the binding is inflated only for that
     * host; the static instance is set at the same time.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = activity

        if (activity is MainActivity) {
            if (binding == null) {
                binding = DownloadsBinding.inflate(inflater)
                val sp = activity
                    .getSharedPreferences("MyDocumentScanner", 0)
                isGridview = sp.getBoolean("gridAllFiles", false)
                instance = this

            }
        }
        postFragNameAnalytic("downloads_fragment")

        return binding?.root
    }

    /**
     * The view binding is kept through onDestroyView and dropped only here, together with the
     * static instance so the companion no longer refers to a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding = null
        instance = null
    }

    override fun onDetach() {
        super.onDetach()
        Log.i("Detach", "onDetach: ")
    }

    /**
     * Leaving the page empties the selection unless keepSelectedOnPause is set; the adapter's
     * selection and the select-all label are reset either way.
     */
    override fun onPause() {
        super.onPause()
        if (!keepSelectedOnPause) {
            selectedItems.clear()
        }
        allSelected = false
        binding?.tvSelectAll?.text = getString(R.string.selectall)
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.clearSelection()
            recyclerAdapterForAllPdf.notifyDataSetChanged()
        }

    }

    /**
     * Re-registers the search listener, rewires the page through setMenuVisibility(true) and
     * reloads the list when a visible page has been flagged for an update.
     */
    override fun onResume() {
        super.onResume()
        // Search text is lowercased here because startSearch matches against lowercased file
        // names.
        binding?.searchLayout?.setSearchListener { query ->
            startSearch(this, query.toString().lowercase())
        }
        MyDocumentFragment.getInstance()?.pendingItems?.clear()
        setMenuVisibility(true)

        if (binding?.searchLayout?.visibility == View.VISIBLE && searchResults.isEmpty()) {
            showEmptyState(true)
        }

        // Reloads when the fragment is visible and PDFs or images were added, or when
        // canUpdateHome is false.
        if (PrefsFlags.pdfsAdded && isVisible
            || PrefsFlags.imgAdded && isVisible
            || !PrefsFlags.canUpdateHome && isVisible
        ) {
            if (::recyclerAdapterForAllPdf.isInitialized) {
                // The adapter preloads from the last opened row before the position is reset to
                // -1.
                recyclerAdapterForAllPdf.preloadFilesFromPosition(lastOpenedPosition)
            }
            lastOpenedPosition = -1
            loadingDialog?.let {
                try {
                    it.show()
                } catch (ex: IllegalArgumentException) {
                    Log.i("TAG", "onReceive: ", ex)
                } catch (ex: Exception) {
                    Log.i("TAG", "onReceive: ", ex)
                }
            }
            // setMenuVisibility may already have launched a scan; when it has set isAllPdfLoading
            // first, this call returns false without scanning.
            CoroutineScope(Dispatchers.IO).launch {
                loadAllPdfs(true)
            }
        }
        allSelected = false

        val activity = activity
        if (activity is MainActivity) {
            val sp = activity
                .getSharedPreferences("MyDocumentScanner", 0)
            // The toggle icon follows the saved mode: list mode shows the to-grid icon and grid
            // mode the to-list icon.
            val multiViewValue = sp.getBoolean("gridAllFiles", false)
            if (!multiViewValue) {
                binding?.ivGridToggle?.setImageResource(R.drawable.togridviewicon)
            } else {
                binding?.ivGridToggle?.setImageResource(R.drawable.tolistviewicon)

            }
        }
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.clearSelection()
        }
        // With fewer than 2 files the ad block is hidden.
        if (allPdfs.size < 2)
            binding?.nativeAdLayout?.root?.visibility = View.GONE


    }

    override fun onStop() {
        super.onStop()
        Log.i("Detach", "onStop: ")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("back_press_checker", "inside DownloadsFragment onViewCreated")
        Documentfunction.changeStatusBarColor(activity, "#960018")

        // Each dialog is created only once, on the first view creation, and only with an attached
        // activity.
        fun setupLoadingDialog() {
            if (loadingDialog == null) {
                val activity = activity ?: return
                loadingDialog = ProgressDialog(activity, 1)
                loadingDialog?.window?.setBackgroundDrawableColor(0)
                loadingDialog?.setCancelable(false)
            }
        }

        fun setupSplitDialog() {
            if (splitDialog == null) {
                val activity = activity ?: return
                splitDialog = ProgressDialog(activity, 3)
                splitDialog?.window?.setBackgroundDrawableColor(0)
                splitDialog?.setCancelable(false)
            }
        }

        setupLoadingDialog()
        setupSplitDialog()

        // Tied to the view lifecycle, so each remote-config change reruns loadNativeAd with the
        // current file count until the view is destroyed.
        AdFlagsMain.remoteConfigStatus.observe(viewLifecycleOwner) {
            loadNativeAd(allPdfs.size)
        }


    }


    /**
     * Only the visible case does work: it refreshes the count, leaves selection and merge picking,
     * and re-attaches the click, search, scroll and refresh listeners.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        Log.i("MENUVISIBILITY", "All pdf setMenuVisibility: ")
        if (!menuVisible) return

        updateFileCount()
        allSelected = false
        var selectionActive = false

        if (::recyclerAdapterForAllPdf.isInitialized) {
            if (isMultiSelectMode) {
                recyclerAdapterForAllPdf.clearSelection()
                setMultiSelectMode(false)
                // selectionActive becomes loadAllPdfs's reload flag; with an empty list the scan
                // runs whatever it is, so it only matters when rows are already loaded.
                selectionActive = true
            }
            setMergeViewVisible(false)
        }

        // The spinner stops at once and the work, a new scan of the disk, runs in the background.
        binding?.swipeRefresh?.setOnRefreshListener {
            binding?.swipeRefresh?.isRefreshing = false
            CoroutineScope(Dispatchers.IO).launch {
                loadAllPdfs(true)
            }
        }

        binding?.btnBack?.singleClick {
            customBackPress()
        }
        // Next in merge picking goes to the merge screen with the current selection.
        binding?.btnNext?.singleClick {
            customBackNext()
        }

        activity?.let { act ->
            if (act is MainActivity && act.hasStorageAccess() && allPdfs.isEmpty()) {
                try {
                    loadingDialog?.show()
                } catch (_: Exception) {
                }
                CoroutineScope(Dispatchers.IO).launch {
                    loadAllPdfs(selectionActive)
                }
            }

        }
        firstLoad = true
        // The listeners and the watcher of an earlier showing are taken off first, so each view
        // keeps one.
        listScrollListener?.let { binding?.rvAllPdf?.removeOnScrollListener(it) }
        listScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) clearSearchFocus()
            }
        }.also { binding?.rvAllPdf?.addOnScrollListener(it) }
        // The menu icon also opens the merge screen with the current selection; failures are
        // swallowed.
        binding?.ivMenu?.singleClick {
            try {

                openMergeScreen()

            } catch (_: Exception) {
            }

        }
        binding?.tvSelectAll?.singleClick { selectOrUnselectAll() }
        binding?.btnDelete?.singleClick { setUpDeleteAlertDailog() }
        binding?.btnShare?.singleClick { shareSelectedFiles() }
        // The keyboard search action runs a lowercased, trimmed search and consumes the action
        // even when the query is empty.
        binding?.etSearch?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = binding?.etSearch?.text.toString().trim().lowercase()
                if (query.isNotEmpty()) {
                    filteredItems.clear()
                    binding?.searchLayout?.visibility = View.VISIBLE
                    startSearch(this, query)
                }
                true
            } else false
        }
        searchWatcher?.let { binding?.etSearch?.removeTextChangedListener(it) }
        // Every text change runs a new search; clearing the text hides the search panel and the
        // empty state.
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {

                val query = s.toString().trim()
                if (query.isNotEmpty()) {
                    filteredItems.clear()
                    binding?.searchLayout?.visibility = View.VISIBLE
                    startSearch(this@DownloadsFragment, query.lowercase())
                } else {
                    binding?.searchLayout?.visibility = View.GONE
                    showEmptyState(false)
                }
            }
        }.also { binding?.etSearch?.addTextChangedListener(it) }
        binding?.btnSearch?.singleClick {
            clearSearchFocus()
            // Clearing the text fires the watcher, which hides the search panel; the panel is
            // shown again afterwards, so this order opens an empty search.
            binding?.etSearch?.setText("")
            filteredItems.clear()
            binding?.searchLayout?.visibility = View.VISIBLE
        }
        searchScrollListener?.let { binding?.rvSearch?.removeOnScrollListener(it) }
        searchScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) clearSearchFocus()
            }
        }.also { binding?.rvSearch?.addOnScrollListener(it) }

        binding?.ivGridToggle?.singleClick {
            // isGridview is the current mode, so a click switches to the other one.
            toggleGridView(isGridview)
        }
        binding?.btnSort?.singleClick {
            showSortingMenu(isGridview)
        }
        // The database instance is fetched off the main thread; the favourite actions of the file
        // menu need this assignment to have finished.
        CoroutineScope(Dispatchers.IO).launch {
            val activity = activity ?: return@launch
            if (activity is MainActivity) {
                favAndRecentDB = FavAndRecentDb.getInstance(activity)
            }
        }
        binding?.topOptions?.visibility = View.VISIBLE

    }

    /**
     * Returns true only when there is nothing to close; false means the back press closed search
     * or selection and was consumed.
     */
    fun handleBackPress(): Boolean {
        if (binding?.searchLayout?.visibility == View.VISIBLE) {
            filteredItems.clear()
            binding?.searchLayout?.visibility = View.GONE
            binding?.etSearch?.setText("")
            showEmptyState(false)
            return false
        }
        allSelected = false
        if (binding != null && binding?.swipeRefresh?.isEnabled == false) {
            binding?.swipeRefresh?.isEnabled = true
        }
        // Search is already closed at this point, so this branch runs for selection mode; in merge
        // picking tvSelectAll is hidden, so it is skipped and the method returns true.
        if (binding?.searchLayout?.visibility == View.VISIBLE || binding?.tvSelectAll?.visibility == View.VISIBLE) {
            if (::recyclerAdapterForAllPdf.isInitialized) {
                recyclerAdapterForAllPdf.setSelectionMode(false)
                recyclerAdapterForAllPdf.setSelectionMode(false)
            }
            setMultiSelectMode(false)
            setMergeViewVisible(false)
            binding?.swipeRefresh?.isEnabled = true
            selectedItems.clear()
            return false
        }
        return true
    }

    /**
     * Splits the file at lastPosition into one PDF per page on an IO coroutine, with a progress
     * dialog and a toast for the result.
     */
    fun splitSelectedFile() {
        try {
            if (lastPosition >= allPdfs.size || lastPosition < 0) {
                Toast.makeText(context, "Can't split large file", Toast.LENGTH_SHORT).show()
                return
            }
            val file = allPdfs[lastPosition].pdfPath?.let { File(it) }
            // Size in MB against a 200.5 MB limit: a 210 MB file gives 210 > 200.5 and is refused.
            // A null path makes the !! throw, which the outer catch swallows.
            val flag = (file?.length()?.toDouble()?.div((1048576))!!) > 200.5
            if (flag) {
                Toast.makeText(context, "Can't split large file", Toast.LENGTH_SHORT).show()
                return
            }
            splitDialog?.show()
            // Builds a progress dialog whose heading is set to the splitting text before the work
            // starts.
            val dialog = Documentfunction.setupProgressDialog(requireContext(), 8)
            val dialogTitle = dialog.heading
            dialogTitle?.text = getString(R.string.spliting)
            if (lastPosition >= allPdfs.size || lastPosition < 0) {
                splitDialog?.dismiss()
                return
            }
            val file1 = allPdfs[lastPosition].pdfPath?.let { File(it) }
            val splitData = SplitSettings(
                0
            )
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val fileName = file1?.name
                    // The second value holds the page ranges; the first is not used here.
                    val pair: Pair<String?, String?> = getBitmapsFromSpecificPages(file1)
                    var resultString = pair.second ?: ""
                    val allPages: ArrayList<String> = ArrayList()
                    val eachPage: ArrayList<Int> = ArrayList()
                    // A trailing comma is added so the last range is closed by the loop like the
                    // others.
                    if (resultString.isNotEmpty() && resultString.last() != ',') resultString += ","
                    // Characters build up in splitData.page: '-' ends a start page and ',' ends an
                    // end page, and spaces are skipped. Starting from an empty accumulator,
                    // "1-1,2-2," gives start pages [1, 2] and end pages ["1", "2"].
                    for (c in resultString) {
                        when (c) {
                            ',' -> {
                                allPages.add(splitData.page)
                                splitData.page = ""
                            }

                            '-' -> {
                                eachPage.add(splitData.page.toInt())
                                splitData.page = ""
                            }

                            ' ' -> {
                            }

                            else -> splitData.page = splitData.page + c
                        }
                    }
                    // Of these arguments the shown readPdfPages uses only the file, the two page
                    // lists and the file name.
                    readPdfPages(
                        1,
                        requireContext(),
                        file1,
                        allPages,
                        1,
                        dialog,
                        true,
                        eachPage,
                        "",
                        fileName.toString(),
                        null,
                        false
                    )
                    withContext(Dispatchers.Main) {
                        splitDialog?.dismiss()
                        Toast.makeText(
                            context,
                            "File split successfully",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                } catch (_: Exception) {
                    // A page that cannot be read ends the split: the dialog closes and the failure is told.
                    withContext(Dispatchers.Main) {
                        splitDialog?.dismiss()
                        context?.let { Toast.makeText(it, R.string.splitingfailled, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    fun getFavAndRecentDb(): FavAndRecentDb {
        return favAndRecentDB
    }


    /**
     * Scans or reuses the PDF list and publishes it; every path returns false, so callers learn
     * nothing from the result.
     */
    suspend fun loadAllPdfs(reload: Boolean): Boolean {

        // A scan or search already running makes this call a no-op.
        if (isAllPdfLoading) {
            return false
        }
        isAllPdfLoading = true

        withContext(Dispatchers.Main) { showEmptyState(false) }
        // allPdfs lives in the companion object and outlives the fragment. The disk is scanned while
        // the list is empty and on every reload; the new list is built apart and takes the place of
        // the shared one on the main thread, where the adapter reads it.
        if (allPdfs.isEmpty() || reload) {

            // PDFs inside Download folders, skipping files of 2 KB or less
            var cursor: Cursor? = null
            // Queries the media store for files with the PDF MIME type whose path contains a
            // "/Download/" segment, keeping only names ending in lowercase ".pdf".
            val pdfList: ArrayList<File>? = try {
                val found = ArrayList<File>()
                val selectionArgs = arrayOf(
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                    "%/Download/%"
                )
                val contentUri = MediaStore.Files.getContentUri("external")
                val projection = arrayOf("_data")
                cursor = requireContext().contentResolver
                    .query(contentUri, projection, "mime_type=? AND _data LIKE ?", selectionArgs, null)
                val files = if (cursor != null) arrayOfNulls<File>(cursor.count) else null
                cursor?.moveToFirst()
                // With a null cursor the block still runs once and the null isPdf makes isPdf!!
                // throw, so the catch turns the scan into a null list.
                if (cursor == null || cursor.count != 0) {
                    var index = 0
                    do {
                        if (files != null) {
                            files[index] = File(cursor!!.getString(cursor.getColumnIndexOrThrow("_data")))
                        }
                        val isPdf = files?.get(index)?.name?.endsWith(".pdf", false)
                        if (isPdf!!) {
                            val length = files!![index]?.length()
                            // Integer KB must exceed 2: 2500 bytes gives 2 and is skipped, 3072
                            // bytes gives 3 and is kept.
                            if (length!! / 1024 > 2L) {
                                found.add(files[index]!!)
                            } else {
                                Log.i("hello", "getAllPdfs: ")
                            }
                        } else {
                            Log.i("hello", "getAllPdfs: ")
                        }
                        index++
                    } while (cursor?.moveToNext()!!)
                }
                found
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // The cursor is closed on every path, including when the scan fails.
                cursor?.close()
            }

            val loaded = ArrayList<GrandModel>()
            val activity = activity
            // Rows are built and sorted only with a MainActivity host; otherwise loaded stays
            // empty and the shared list is emptied.
            if (activity is MainActivity) {

                pdfList?.forEach { file ->
                    loaded.add(
                        GrandModel(
                            -1, 0, file.absolutePath, "", false, 0, 0, 0L, "", 0L, false,
                            true
                        )
                    )
                }

                val sp = activity.getSharedPreferences(
                    "MyDocumentScanner",
                    0
                )

                // The default "fd" sorts by file size, largest first; sortFiles also saves the
                // code it is given.
                val sorting = sp.getString("sorting", "fd")

                if (sorting != null) {
                    try {
                        sortFiles(sorting, loaded)
                    } catch (_: Exception) {
                    }
                }
            }

            withContext(Dispatchers.Main) {
                allPdfs.clear()
                allPdfs.addAll(loaded)
                // refreshAllPdfAdapter also clears isAllPdfLoading for this scan path.
                refreshAllPdfAdapter(this@DownloadsFragment)
                loadingDialog?.hide()
            }
            return false
        }

        // Reached when rows are already loaded and no reload was asked for: the recycler is
        // rebuilt without scanning.
        if (!reload) {
            isAllPdfLoading = false
            withContext(Dispatchers.Main) {
                setupAllPdfRecycler()

            }
            return false
        }

        withContext(Dispatchers.Main) {
            updateFileCount()
        }

        val activity = activity
        if (activity is MainActivity) {

            val sp = activity.getSharedPreferences(
                "MyDocumentScanner",
                0
            )

            val sorting = sp.getString("sorting", "fd")

            if (sorting != null) {
                sortFiles(sorting, allPdfs)
            }
        }

        withContext(Dispatchers.Main) {
            refreshAllPdfAdapter(this@DownloadsFragment)
            loadingDialog?.hide()
        }

        return false
    }
    companion object {
        /**
         * Lets another screen keep selectedItems across onPause; onPause reads it.
         */
        var keepSelectedOnPause = false
        /**
         * Set in onCreateView for a MainActivity host and cleared in onDestroy.
         */
        var instance: DownloadsFragment? = null
        /**
         * Index of the last row opened from the list, or -1; onResume uses it once and resets it.
         */
        var lastOpenedPosition = -1
        /**
         * Shared by every instance and outlives the fragment; the adapters and the companion
         * helpers all read it.
         */
        val allPdfs = ArrayList<GrandModel>()

        /**
         * Sets left, top and right margins on a SwipeRefreshLayout whose params support margins,
         * always with a bottom margin of 0; other params are left as they are.
         */
        fun setLayoutMargins(
            swipeRefreshLayout: SwipeRefreshLayout,
            leftMarginPx: Int,
            topMarginPx: Int,
            rightMarginPx: Int
        ) {

            if (swipeRefreshLayout.layoutParams is ViewGroup.MarginLayoutParams) {
                val layoutParams =
                    swipeRefreshLayout.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(
                    leftMarginPx,
                    topMarginPx,
                    rightMarginPx,
                    0
                )
                // The new margins take effect on the next layout pass that requestLayout
                // schedules.
                swipeRefreshLayout.requestLayout()
            }
        }


        /**
         * Substring search on lowercased file names: "inv" matches "Invoice.pdf". Callers pass a
         * query that is already lowercased.
         */
        fun startSearch(fragment: DownloadsFragment, query: String) {
            try {
                fragment.searchResults.clear()
                // The search list is built on first use.
                if (!fragment::searchAdapter.isInitialized) {
                    fragment.setupSearchRecycler()
                }
                // Marks loading so a loadAllPdfs call made during the search returns without
                // scanning; it is cleared when results are shown.
                fragment.isAllPdfLoading = true

                CoroutineScope(Dispatchers.IO).launch {
                    val matches = allPdfs.filter {
                        File(it.pdfPath.toString()).name.lowercase().contains(query)
                    }
                    // Results replace those of any earlier, overlapping search; the adapter is notified on
                    // the main thread. An empty result shows the empty state.
                    withContext(Dispatchers.Main) {
                        fragment.searchResults.clear()
                        fragment.searchResults.addAll(matches)
                        if (fragment::searchAdapter.isInitialized) {
                            fragment.searchAdapter.notifyDataSetChanged()
                        }
                        fragment.showEmptyState(fragment.searchResults.isEmpty())
                        fragment.isAllPdfLoading = false
                    }
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Pushes the shared list to the adapter, or builds the recycler when no adapter exists
         * yet, then refreshes the count and the empty state and clears the loading flag.
         */
        fun refreshAllPdfAdapter(fragment: DownloadsFragment) {
            if (fragment::recyclerAdapterForAllPdf.isInitialized) {
                fragment.recyclerAdapterForAllPdf.updateFiles(allPdfs)
            } else {
                fragment.setupAllPdfRecycler()
            }
            fragment.updateFileCount()
            fragment.showEmptyState(false)
            fragment.isAllPdfLoading = false
        }

        /**
         * Shows the row's bottom sheet; each action except favourite closes the sheet first, while
         * favourite stays open so its new label can be seen.
         */
        fun showFileMenu(
            fragment: DownloadsFragment,
            activity: FragmentActivity,
            position: Int,
            filename: String,
            fileSizeDate: String
        ) {
            val bottomSheet =
                BottomSheetDialog(activity, R.style.BottomSheetDialogStyle)
            bottomSheet.setContentView(R.layout.bottom_sheet_file_menu_all_pdf)
            val fileIcon =
                bottomSheet.findViewById<ImageView>(R.id.file_icon)
            val tvFileName =
                bottomSheet.findViewById<TextView>(R.id.tv_file_name)
            val tvFileDis =
                bottomSheet.findViewById<TextView>(R.id.tv_file_dis)
            val btnRename =
                bottomSheet.findViewById<TextView>(R.id.btn_rename)
            val btnMoveTo =
                bottomSheet.findViewById<TextView>(R.id.btn_move_to)
            val btnFav =
                bottomSheet.findViewById<TextView>(R.id.btn_fav)
            val btnDelete =
                bottomSheet.findViewById<TextView>(R.id.btn_delete)
            val btnAddPasscode =
                bottomSheet.findViewById<TextView>(R.id.btn_lock)
            val btnMerge = bottomSheet.findViewById<TextView>(R.id.btn_merge)
            val btnSplit = bottomSheet.findViewById<TextView>(R.id.btn_split)
            val btnShare = bottomSheet.findViewById<TextView>(R.id.btn_share)
            val btnEdit =
                bottomSheet.findViewById<TextView>(R.id.btn_edit)
            // Move and edit are hidden in this list.
            btnMoveTo?.visibility = View.GONE
            btnEdit?.visibility = View.GONE

            tvFileName?.isSelected = true
            tvFileName?.text = filename
            tvFileDis?.text = fileSizeDate
            fileIcon?.setImageResource(R.drawable.new_pdficon)
            btnAddPasscode?.text = "Lock/Unlock"

            btnRename?.singleClick {
                bottomSheet.dismiss()
                renameListener(fragment, position)
            }
            btnMoveTo?.singleClick {
                bottomSheet.dismiss()
            }
            // The favourite label is read on IO and written on the main thread, so it can appear
            // just after the sheet opens.
            CoroutineScope(Dispatchers.IO).launch {
                loadFavoriteState(
                    fragment,
                    position,
                    btnFav
                )
            }

            btnFav?.singleClick {
                favListener(
                    fragment,
                    position,
                    btnFav
                )
            }
            btnDelete?.setOnClickListener {
                bottomSheet.dismiss()
                deleteListener(
                    fragment,
                    position
                )
            }
            btnAddPasscode?.singleClick {
                bottomSheet.dismiss()
                lockListener(
                    fragment,
                    position
                )
            }
            btnMerge?.singleClick {
                bottomSheet.dismiss()
                mergeListener(fragment)
            }
            btnSplit?.singleClick {
                bottomSheet.dismiss()
                fragment.splitSelectedFile()
            }
            btnShare?.singleClick {
                bottomSheet.dismiss()
                shareListener(fragment)
            }

            bottomSheet.show()
        }

        // lists: the file sheet's actions
        fun renameListener(fragment: DownloadsFragment, position: Int) {
            // The rename callback stores the new path on the row and republishes the list.
            val path = allPdfs.getOrNull(position)?.pdfPath ?: return
            renamePdf(fragment.requireContext(), path) {
                allPdfs[position].pdfPath = it.path
                refreshAllPdfAdapter(fragment)
            }
        }

        /**
         * Called on an IO coroutine; it indexes allPdfs directly, so the row must still exist, and
         * it sets the button label on the main thread.
         */
        suspend fun loadFavoriteState(fragment: DownloadsFragment, position: Int, btnFav: TextView?) {
            val fav = fragment.getFavAndRecentDb().isFavourite(allPdfs[position].pdfPath.toString())
            withContext(Dispatchers.Main) { btnFav?.text = if (fav) "Remove from Favourite" else "Add to Favourite" }
        }

        fun favListener(fragment: DownloadsFragment, position: Int, btnFav: TextView?) {
            // The toggle runs on IO with the row's path; an index outside the list does nothing.
            val path = allPdfs.getOrNull(position)?.pdfPath ?: return
            CoroutineScope(Dispatchers.IO).launch { toggleFavourite(fragment.getFavAndRecentDb(), path, btnFav) }
        }

        fun deleteListener(fragment: DownloadsFragment, position: Int) {
            // The row is removed from the shared list only after the deletePdfs callback runs, and
            // the adapter is then refreshed.
            val model = allPdfs.getOrNull(position) ?: return
            deletePdfs(fragment.requireContext(), listOf(model.pdfPath.toString())) {
                allPdfs.remove(model)
                refreshAllPdfAdapter(fragment)
            }
        }

        /** Lock/Unlock: the row's file locked with a password typed, or unlocked with its own. */
        fun lockListener(fragment: DownloadsFragment, position: Int) {
            allPdfs.getOrNull(position)?.pdfPath?.let { lockOrUnlockPdf(fragment.requireContext(), it) }
        }

        /** Merge from the sheet: the list turns to picking the files to merge. */
        fun mergeListener(fragment: DownloadsFragment) {
            // Any earlier selection is dropped before the list switches to merge picking.
            fragment.selectedItems.clear()
            fragment.recyclerAdapterForAllPdf.setSelectionMode(true)
            fragment.setMergeViewVisible(true)
        }

        fun shareListener(fragment: DownloadsFragment) {
            // Shares the row from lastPosition, which showOptionsMenu set when it opened this
            // sheet.
            allPdfs.getOrNull(fragment.lastPosition)?.pdfPath?.let { shareFiles(fragment.requireContext(), listOf(it)) }
        }
    }


    /**
     * Sorts list in place by a two-character code: first 'd' date modified, 'f' size or 'n' name
     * (case-insensitive); second 'a' ascending, anything else descending. "na" gives names A to Z
     * and "fd" the largest file first.
     */
    fun sortFiles(type: String, list: ArrayList<GrandModel>) {
        Log.i("check_for_sorting", "sorting All PDF: $type")
        try {
            // Codes shorter than 2 characters return without sorting or saving.
            if (type.isEmpty() || type.length <= 1) return

            val firstParameter = type[0]
            val secondParameter = type[1]
            if (firstParameter == 'd') {
                if (secondParameter == 'a') {
                    // Each comparison reads the file's modification time from disk, so the key can
                    // change if the file changes during the sort.
                    if (list.size > 1) list.sortWith(
                        compareBy<GrandModel> { File(it.pdfPath.toString()).lastModified() }
                    )
                } else {
                    if (list.size > 1) list.sortWith(
                        compareByDescending<GrandModel> { File(it.pdfPath.toString()).lastModified() }
                    )
                }
            } else if (firstParameter == 'f') {
                if (secondParameter == 'a') {
                    if (list.size > 1) list.sortWith(
                        compareBy<GrandModel> { File(it.pdfPath.toString()).length() }
                    )
                } else {
                    if (list.size > 1) list.sortWith(
                        compareByDescending<GrandModel> { File(it.pdfPath.toString()).length() }
                    )
                }
            } else if (firstParameter == 'n') {
                if (secondParameter == 'a') {
                    if (list.size > 1) list.sortWith(
                        compareBy<GrandModel> { File(it.pdfPath.toString()).name.lowercase() }
                    )
                } else {
                    if (list.size > 1) list.sortWith(
                        compareByDescending<GrandModel> { File(it.pdfPath.toString()).name.lowercase() }
                    )
                }
            }

            // The code is saved even when its first letter matched no case, so the next scan uses
            // the same code.
            val activity = activity
            if (activity is MainActivity) {
                val sp = activity.getSharedPreferences(
                    "MyDocumentScanner",
                    0
                )

                val editor =
                    sp.edit()
                editor.putString("sorting", type)
                editor.apply()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Converts a fixed 8 dp to pixels with the display density: 16 px at density 2.0, truncated
     * toward zero.
     */
    fun dpToPx(): Int {
        val valueDp = 8f
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            valueDp,
            context?.resources?.displayMetrics
        ).toInt()
    }

    // lists: the header and selection actions, the sort menu and the split helpers
    fun customBackPress() {
        // Navigates up only when handleBackPress found nothing to close.
        if (handleBackPress()) findNavController().navigateUp()
    }

    fun customBackNext() = openMergeScreen()

    /** The selected files go to the merge screen; a merge needs two. */
    fun openMergeScreen() {
        openMerge(this, selectedItems)
    }

    /**
     * Toggles select all; selectedItems holds models and the adapter's selected set holds indices,
     * so both are cleared and refilled together. With 4 files, selecting all gives indices 0 to 3.
     */
    fun selectOrUnselectAll() {
        allSelected = !allSelected
        selectedItems.clear()
        recyclerAdapterForAllPdf.selected.clear()
        if (allSelected) {
            selectedItems.addAll(allPdfs)
            recyclerAdapterForAllPdf.selected.addAll(allPdfs.indices)
        }
        recyclerAdapterForAllPdf.notifyDataSetChanged()
        binding?.tvSelectAll?.setText(if (allSelected) R.string.unsleectall else R.string.selectall)
        binding?.tvTitle?.text = "${selectedItems.size} ${getString(R.string.fileselected)}"
    }

    /**
     * Deletes the selected files. The callback removes them from the shared list before
     * clearSelection empties selectedItems; in the reverse order nothing would be removed.
     */
    fun setUpDeleteAlertDailog() = deletePdfs(requireContext(), selectedItems.map { it.pdfPath.toString() }) {
        allPdfs.removeAll(selectedItems.toSet())
        clearSelection()
        refreshAllPdfAdapter(this)
    }

    /**
     * Shares the paths of every selected file in one call.
     */
    fun shareSelectedFiles() = shareFiles(requireContext(), selectedItems.map { it.pdfPath.toString() })

    /**
     * The chosen code sorts the shared list, is saved by sortFiles, and the adapter is refreshed.
     */
    fun showSortingMenu(isGrid: Boolean) = showSortMenu(requireContext()) {
        sortFiles(it, allPdfs)
        refreshAllPdfAdapter(this)
    }

    /** The split's page ranges in second: every page alone, "1-1,2-2,...". */
    fun getBitmapsFromSpecificPages(file: File?): Pair<String?, String?> {
        // Opens the PDF only to count its pages and then closes it; a null file makes the !!
        // throw. With 3 pages the second value is "1-1,2-2,3-3".
        val pages = PdfReader(file!!.path).run { numberOfPages.also { close() } }
        return file.path to (1..pages).joinToString(",") { "$it-$it" }
    }

    /** Writes the pages startPages[i]..endPages[i] of [file] to PDF number i + 1, named after [fileName]. */
    fun readPdfPages(
        mode: Int, context: Context, file: File?, endPages: ArrayList<String>, step: Int, dialog: DialogeModel, split: Boolean,
        startPages: ArrayList<Int>, password: String, fileName: String, extra: Any?, protect: Boolean,
    ) {
        // Pairs startPages[i] with endPages[i]: [1, 2] and ["1", "2"] give 1..1 and 2..2. The
        // count comes from startPages, so endPages needs at least as many entries.
        val ranges = startPages.indices.map { startPages[it]..endPages[it].toInt() }
        // Output names come from fileName without its extension, so "report.pdf" gives "report".
        Documentfunction.writePdfRanges(file!!, ranges, File(fileName).nameWithoutExtension)
    }

}
