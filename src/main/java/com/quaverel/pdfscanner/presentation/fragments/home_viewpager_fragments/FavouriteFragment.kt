/*
 * Lists the PDFs saved as favourites as a page inside a parent HomeFragment, in either a list or a
 * grid. loadFiles reads the favourite paths from favAndRecentDb on an IO coroutine and deletes
 * entries whose file no longer exists. It builds GrandModel rows, sorts them by the saved
 * "sorting" code, and then swaps them into the shared companion allPdfList on the main thread
 * before notifying the adapter. setMenuVisibility(true) runs each time the page is shown: it wires
 * the parent's select-all, merge, next and menu buttons and starts a load. setSelectionMode and
 * setMergeViewVisibility switch the parent's header between normal, selection and merge layouts. A
 * per-row bottom sheet toggles the favourite and can split or share the file; openPdf stores the
 * opened row in selectedPosition, and onResume removes that row when the returning flags say it is
 * no longer a favourite.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.database.FavouriteTable
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import unnamed.AdConfig
import unnamed.AdsFlags
import unnamed.AllPdfAdapter
import unnamed.BaseFragment
import unnamed.BillingFlags
import unnamed.ErrorHandlerHolder
import unnamed.FavAndRecentDb
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentFavouriteBinding
import unnamed.InsetsListener
import unnamed.InterstitialAdHelper
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import unnamed.PrefsFlags
import android.app.ProgressDialog
import unnamed.RecyclerInsetsBuilder
import unnamed.RowSelectionListener
import unnamed.gone
import unnamed.isNetworkAvailable
import unnamed.setOnDebouncedListener
import unnamed.visible
import unnamed.dateModified
import unnamed.pdfName
import java.io.File
import java.util.ArrayList
import java.util.ConcurrentModificationException
import javax.inject.Inject
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import androidx.lifecycle.MutableLiveData
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Receives row check and uncheck events through RowSelectionListener.checkSelectedStatus, and
 * passes itself to AllPdfAdapter both as the fragment and as that listener.
 */
class FavouriteFragment : BaseFragment(), RowSelectionListener {


    /**
     * Row index of the last bottom sheet opened; splitFile and the share button read it instead of
     * the sheet's own position argument.
     */
    private var splitIndex = 0

    /**
     * Mirrors the "gridAllFiles" preference. It is read in onCreateView, flipped by
     * toggleGridView, and passed back to it as wasGridView.
     */
    private var isGridView = false

    //Dialogs
    private var progressDialog: ProgressDialog? = null
    private var secondaryDialog: ProgressDialog? = null
    private var extraDialog: ProgressDialog? = null


    private var adHelper: InterstitialAdHelper? = null

    /**
     * Every query on this database in this class runs inside an IO coroutine or inside loadFiles,
     * which callers launch on Dispatchers.IO.
     */
    @Inject
    lateinit var favAndRecentDb: FavAndRecentDb

    /**
     * Created only by setupRecyclerView, which loadFiles calls on the main thread during the first
     * load; most callers check isInitialized before touching it.
     */
    private lateinit var recyclerAdapterForAllPdf: AllPdfAdapter

    /**
     * Models picked in selection or merge mode; they are the same objects held in allPdfList, so
     * remove and contains match them by GrandModel equality.
     */
    private val selectedItems = ArrayList<GrandModel>()

    /**
     * Keeps loads from overlapping: a second loadFiles call made while this is true returns at
     * once without reading anything. It is cleared on the main thread at the end of a load.
     */
    private var isLoading = false
    /**
     * Written only by setSelectionMode; setMenuVisibility and the refresh and menu handlers read
     * it to decide whether to leave selection.
     */
    private var isSelectionMode = false
    private val pageSize = 20
    /**
     * Gates the scroll-change listener set in setMenuVisibility, and is set back to true each time
     * the page is shown.
     */
    private var shouldScroll = true
    /**
     * Both scroll listeners are held so each new showing can detach the previous one before adding
     * its replacement.
     */
    private var listScrollListener: RecyclerView.OnScrollListener? = null
    private var searchScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Built once in onCreateView and kept until onDestroy rather than onDestroyView, so a
     * recreated view reuses the same root and child views.
     */
    private var binding: FragmentFavouriteBinding? = null
    private var isActive = false
    /**
     * Inflates and binds only when the host is MainActivity and no binding exists yet. Otherwise
     * it returns the existing root, or null when nothing was ever bound.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {


        val activity = activity
        if (activity is MainActivity) {
            if (binding == null) {
                // The layout is inflated with no parent, so the container is never attached here
                // and the fragment framework adds the returned root itself.
                val layout = inflater.inflate(R.layout.fragment_favourite, null, false)

                // Every required child view has to be present in the inflated layout
                fun missingView(id: Int): Nothing = throw NullPointerException(
                    "Missing required view with ID: ".plus(layout.resources.getResourceName(id))
                )

                // Each required child is looked up before binding so a missing one fails at once
                // with its resource name; results not assigned are checked only for presence.
                ViewBindings.findChildViewById<ImageView>(layout, R.id.backBtn)
                    ?: missingView(R.id.backBtn)
                ViewBindings.findChildViewById<TextView>(layout, R.id.btnNext)
                    ?: missingView(R.id.btnNext)
                val emptyHeading = ViewBindings.findChildViewById<TextView>(layout, R.id.emptyHeading)
                    ?: missingView(R.id.emptyHeading)
                val emptyIcon = ViewBindings.findChildViewById<ImageView>(layout, R.id.emptyIcon)
                    ?: missingView(R.id.emptyIcon)
                ViewBindings.findChildViewById<TextView>(layout, R.id.heading)
                    ?: missingView(R.id.heading)
                val listAndGrid = ViewBindings.findChildViewById<ImageView>(layout, R.id.listAndGrid)
                    ?: missingView(R.id.listAndGrid)
                val midView = ViewBindings.findChildViewById<ConstraintLayout>(layout, R.id.midView)
                    ?: missingView(R.id.midView)
                val native_ad_container =
                    ViewBindings.findChildViewById<View>(layout, R.id.native_ad_container)
                        ?: missingView(R.id.native_ad_container)
                // Binding the included ad layout checks its own children in the same way the outer
                // layout was checked.
                val nativeAdContainer = NativeAdBinding.bind(native_ad_container)
                ViewBindings.findChildViewById<ImageView>(layout, R.id.newFolderClick)
                    ?: missingView(R.id.newFolderClick)
                val recyclerView = ViewBindings.findChildViewById<RecyclerView>(layout, R.id.recyclerView)
                    ?: missingView(R.id.recyclerView)
                val refresh = ViewBindings.findChildViewById<SwipeRefreshLayout>(layout, R.id.refresh)
                    ?: missingView(R.id.refresh)
                ViewBindings.findChildViewById<TextView>(layout, R.id.selectAll)
                    ?: missingView(R.id.selectAll)
                ViewBindings.findChildViewById<ImageView>(layout, R.id.settingIcon)
                    ?: missingView(R.id.settingIcon)
                val sorting = ViewBindings.findChildViewById<ImageView>(layout, R.id.sorting)
                    ?: missingView(R.id.sorting)
                ViewBindings.findChildViewById<ConstraintLayout>(layout, R.id.topView)
                    ?: missingView(R.id.topView)
                val tvFileCount = ViewBindings.findChildViewById<TextView>(layout, R.id.tv_file_count)
                    ?: missingView(R.id.tv_file_count)
                // The root must be a ConstraintLayout, or the cast throws.
                binding = FragmentFavouriteBinding.bind(layout as ConstraintLayout)
                // Restores the saved list or grid choice so the first toggle flips from the state
                // the user left.
                isGridView =
                    activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                        .getBoolean("gridAllFiles", false)
                // Published for access from outside; it is cleared in onDestroy together with
                // binding.
                instance = this@FavouriteFragment


            }
        }
        // Runs on every onCreateView, including calls that reuse an existing binding.
        postFragNameAnalytic("favourite_fragment")
        return binding?.root
    }

    /**
     * Both the binding and the static instance are released here, so neither outlives the fragment
     * object.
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

    override fun onStop() {
        super.onStop()
        Log.i("Detach", "onStop: ")
    }

    /**
     * Opens the row's action sheet. Delete, move, edit and merge are hidden, while rename,
     * favourite, lock, split and share stay visible. position indexes allPdfList and is copied
     * into splitIndex for the split and share actions.
     */
    fun showFileBottomSheet(
        activity: FragmentActivity,
        position: Int,
        fileName: String,
        fileDescription: String
    ) {
        val bottomSheetDialog = BottomSheetDialog(activity, R.style.BottomSheetDialogStyle)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_file_menu_all_pdf)

        val fileIcon = bottomSheetDialog.findViewById<ImageView>(R.id.file_icon)
        val tvFileName = bottomSheetDialog.findViewById<TextView>(R.id.tv_file_name)
        val tvFileDis = bottomSheetDialog.findViewById<TextView>(R.id.tv_file_dis)
        val btnRename = bottomSheetDialog.findViewById<TextView>(R.id.btn_rename)
        val btnMoveTo = bottomSheetDialog.findViewById<TextView>(R.id.btn_move_to)
        val btnFav = bottomSheetDialog.findViewById<TextView>(R.id.btn_fav)
        val btnDelete = bottomSheetDialog.findViewById<TextView>(R.id.btn_delete)
        btnDelete?.visibility = View.GONE
        val btnLock = bottomSheetDialog.findViewById<TextView>(R.id.btn_lock)
        val btnMerge = bottomSheetDialog.findViewById<TextView>(R.id.btn_merge)
        val btnSplit = bottomSheetDialog.findViewById<TextView>(R.id.btn_split)
        val btnShare = bottomSheetDialog.findViewById<TextView>(R.id.btn_share)
        val btnEdit = bottomSheetDialog.findViewById<TextView>(R.id.btn_edit)
        btnMoveTo?.visibility = View.GONE
        btnEdit?.visibility = View.GONE
        btnMerge?.visibility = View.GONE
        splitIndex = position
        // A TextView's marquee scrolling runs only while the view is selected, so long names can
        // scroll.
        tvFileName?.isSelected = true
        tvFileName?.text = fileName
        tvFileDis?.text = fileDescription
        fileIcon?.setImageResource(R.drawable.new_pdficon)
        btnLock?.text = "Lock/Unlock"

        // Rename and move only close the sheet.
        btnRename?.setOnDebouncedListener {
            bottomSheetDialog.dismiss()
        }

        btnMoveTo?.setOnDebouncedListener {
            bottomSheetDialog.dismiss()
        }

        // Shows whether the file is currently a favourite
        val owner = if (view != null) viewLifecycleOwner else null
        // With no view there is no lifecycle scope, so the query is skipped and the favourite
        // button keeps its layout text.
        if (owner != null) {
            // The database is read on IO, and the label is set back on the main thread because
            // views may only be touched there.
            owner.lifecycleScope.launch(Dispatchers.IO + ErrorHandlerHolder.handler) {
                val isFavourite =
                    favAndRecentDb.isFavourite(allPdfList[position].pdfPath!!)

                withContext(Dispatchers.Main) {
                    btnFav?.text =
                        if (isFavourite) "Remove from Favourite" else "Add to Favourite"
                }
            }
        }

        // Toggles the favourite. An existing favourite is deleted and its row leaves the list;
        // otherwise the path is inserted and the row stays. For example, removing index 1 from
        // three rows leaves two, keeps row 0 flagged first, and calls notifyItemRemoved(1).
        btnFav?.setOnDebouncedListener {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO + ErrorHandlerHolder.handler) {
                val path = allPdfList[position].pdfPath!!
                if (favAndRecentDb.isFavourite(path)) {
                    favAndRecentDb.deleteFavourite(path)
                    // The row leaves the list on the main thread, where the adapter reads it.
                    withContext(Dispatchers.Main) {
                        // The index is checked again because the list may have changed while the
                        // database call ran.
                        if (position >= 0 && position < allPdfList.size) {
                            allPdfList.removeAt(position)
                        }
                        if (allPdfList.isNotEmpty()) {
                            // After index 0 is removed, the row that moves into index 0 receives
                            // the firstItem flag.
                            allPdfList[0].firstItem = true
                        }
                        if (::recyclerAdapterForAllPdf.isInitialized) {
                            recyclerAdapterForAllPdf.notifyItemRemoved(position)
                        }
                    }
                } else {
                    favAndRecentDb.insertFav(FavouriteTable(filePath = path))
                }
                // The sheet closes after either branch, on the main thread.
                withContext(Dispatchers.Main) {
                    bottomSheetDialog.dismiss()
                }
            }
        }
        // Uses cancel rather than dismiss, and only when the sheet is still showing.
        btnDelete?.setOnClickListener {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.cancel()
            }
        }
        btnLock?.setOnDebouncedListener {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
        }
        // Enters merge mode with an empty selection and redraws every row so checkboxes reset.
        btnMerge?.setOnDebouncedListener {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
            setMergeViewVisibility(true)
            setSelectionMode(true)
            selectedItems.clear()
            recyclerAdapterForAllPdf.selected.clear()
            recyclerAdapterForAllPdf.notifyDataSetChanged()
        }

        // Leaves merge view and clears any adapter selection before splitting the file at
        // splitIndex.
        btnSplit?.setOnDebouncedListener {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
            setMergeViewVisibility(false)
            recyclerAdapterForAllPdf.clearSelection()
            splitFile()
        }

        // Shares the file at splitIndex when its path is non-null and non-empty; any exception,
        // such as an index past a shrunken list, ends the handler without a message.
        btnShare?.setOnDebouncedListener {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
            try {
                val path = allPdfList[splitIndex].pdfPath
                if (path != null && path != "") {
                    Documentfunction.sharePdfFile(requireActivity(), path)
                }
            } catch (e: Exception) {
            }
        }


        bottomSheetDialog.show()

    }


    /**
     * Splits allPdfList[splitIndex] by pages on an IO coroutine, showing a progress dialog and
     * then a success or failure toast. An index outside the list or a file over the size limit
     * produces the "Can't split large file" toast instead.
     */
    fun splitFile() {
        try {
            if (splitIndex < allPdfList.size && splitIndex >= 0) {
                val pdfPath = allPdfList[splitIndex].pdfPath
                // A null path leaves fileLength null, so the !! below throws and the outer catch
                // ends the call with nothing shown.
                val fileLength = if (pdfPath != null) File(pdfPath).length() else null
                // Only files up to about 200 MB are split
                if (fileLength!! / 1048576 <= 200.5) {
                    // The dialog is shown only while the fragment is attached to an activity.
                    activity?.let {
                        progressDialog = ProgressDialog(it, 3)
                        progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        progressDialog?.setCancelable(false)
                        progressDialog?.show()
                    }

                    val mergeDialog = Documentfunction.setupProgressDialog(requireContext(), 8)
                    mergeDialog.heading?.text = getString(R.string.spliting)

                    if (splitIndex < allPdfList.size && splitIndex >= 0) {
                        val splitPath = allPdfList[splitIndex].pdfPath
                        val originalFile = if (splitPath != null) File(splitPath) else null
                        // A no-op callback, so the dialog shows no progress while pages are split.
                        val updateProgress: (Int) -> Unit = {}

                        val owner = if (view != null) viewLifecycleOwner else null
                        if (owner != null) {
                            // Tied to the view lifecycle, so the split coroutine is cancelled if
                            // the view is destroyed first.
                            owner.lifecycleScope.launch(Dispatchers.IO + ErrorHandlerHolder.handler) {
                                try {
                                    // A null file counts as failure without calling the splitter.
                                    val success = originalFile != null &&
                                            Documentfunction.splitPdfByPages(originalFile, updateProgress)
                                    withContext(Dispatchers.Main) {
                                        progressDialog?.dismiss()
                                        if (success) {
                                            Toast.makeText(
                                                requireContext(),
                                                getString(R.string.splitedsuccessfully),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            Toast.makeText(
                                                requireContext(),
                                                getString(R.string.splitingfailled),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any exception from the split only closes the dialog; no
                                    // toast is shown.
                                    withContext(Dispatchers.Main) {
                                        progressDialog?.dismiss()
                                    }
                                }
                            }
                        }
                        // Returns right after launching, so the result reaches the user later from
                        // the coroutine, not from this call.
                        return
                    }
                    progressDialog?.dismiss()
                    return
                }
            }
            Toast.makeText(context, "Can't split large file", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {

        }
    }


    //UI
    private fun dpToPx(): Int {
        // Always converts 8 dp to pixels: at a density of 2.0 that gives 16, at 3.0 it gives 24.
        val context = context
        val resources = context?.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            resources?.displayMetrics
        ).toInt()
    }


    /**
     * Sets left, top and right margins and forces the bottom margin to 0. It does nothing when the
     * layout params carry no margins.
     */
    private fun setRefreshMargins(
        refreshLayout: SwipeRefreshLayout,
        left: Int,
        top: Int,
        right: Int
    ) {
        val params = refreshLayout.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            params.setMargins(left, top, right, 0)
            refreshLayout.requestLayout()
        }
    }

    /**
     * Builds a fresh adapter and attaches it with a one-column or two-column GridLayoutManager
     * taken from the saved preference. It touches views, so it must run on the main thread, as
     * loadFiles does.
     */
    fun setupRecyclerView() {
        val activity = activity
        if (activity is MainActivity) {
            recyclerAdapterForAllPdf = AllPdfAdapter(activity, this, this)
            val isGrid =
                activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                    .getBoolean("gridAllFiles", false)
            // RecyclerView refuses a stable-ids change once observers are registered, so it is set
            // before the adapter is attached.
            recyclerAdapterForAllPdf.setHasStableIds(true)
            binding?.let {
                val recyclerView = it.recyclerView
                recyclerView.layoutManager =
                    if (isGrid) GridLayoutManager(activity, 2) else GridLayoutManager(activity, 1)
                recyclerView.setHasFixedSize(true)
                recyclerView.adapter = recyclerAdapterForAllPdf
            }
            if (isGrid) {
                // Grid mode also gets a right margin of 8 dp; list mode gets only the top one.
                setRefreshMargins(binding?.refresh!!, 0, dpToPx(), dpToPx())
            } else {
                setRefreshMargins(binding?.refresh!!, 0, dpToPx(), 0)
            }
            binding?.let {
                // Adds window-inset bottom padding so the last rows are not covered by system
                // bars.
                val insetsBuilder = RecyclerInsetsBuilder(it.recyclerView)
                insetsBuilder.paddingBottom()
                val insetsConfig = insetsBuilder.build()
                binding?.let { current ->
                    val recyclerView = current.recyclerView
                    recyclerView.setOnApplyWindowInsetsListener(
                        InsetsListener(recyclerView, insetsConfig)
                    )
                }
            }
        }
    }

    /** A row checked or unchecked in merge mode: the selection and Home's title follow it. */
    override fun checkSelectedStatus(position: Int, removeAdd: String) {
        // Any removeAdd other than "remove" adds the row, so a repeated add can put the same model
        // in the list twice; the title then shows the count, for example "3 " plus the
        // selected-files text.
        if (removeAdd == "remove") selectedItems.remove(allPdfList[position]) else selectedItems.add(allPdfList[position])
        (parentFragment as? HomeFragment)?.getBinding()?.tvTitle?.text = "${selectedItems.size} ${getString(R.string.fileselected)}"
    }

    /**
     * Resets the adapter's selection state, with lastPosition -1 meaning no last row, and then
     * restores the normal header and pull-to-refresh.
     */
    fun exitSelectionMode() {
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.selected.clear()
            recyclerAdapterForAllPdf.selectionMode = false
            recyclerAdapterForAllPdf.allSelected = false
            recyclerAdapterForAllPdf.lastPosition = -1
            recyclerAdapterForAllPdf.notifyDataSetChanged()
        }
        setSelectionMode(false)
        setMergeViewVisibility(false)
        selectedItems.clear()
        binding?.refresh?.isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        // keepSelection lets the picked models survive a pause, although the adapter's own
        // selection marks are still cleared below.
        if (!keepSelection) {
            selectedItems.clear()
        }
        isActive = false
        (parentFragment as? HomeFragment)?.getBinding()?.btnSelectAll?.text =
            getString(R.string.selectall)
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.clearSelection()
            recyclerAdapterForAllPdf.notifyDataSetChanged()
        }
        (parentFragment as? HomeFragment)?.getBinding()?.bottomBar?.visibility = View.VISIBLE
    }

    /**
     * Re-runs setMenuVisibility(true), which starts a load. When the return flags mark the last
     * opened file as no longer a favourite, it also removes that row and starts a second load.
     * parentFragment is cast without a check, so this page must sit inside a HomeFragment.
     */
    override fun onResume() {
        super.onResume()
        postAnalytic("favorite_display")
        Log.i("checkNavigation", "onResume: in FavouriteFragment")
        updateAdVisibility()

        MyDocumentFragment()
        MyDocumentFragment.getInstance()?.pendingItems?.clear()

        setMenuVisibility(true)
        if ((parentFragment as HomeFragment).getBinding().searchView.isVisible) {
            // An open search with no results puts the parent back into search mode.
            if (HomeFragment.searchList.isEmpty()) {
                (parentFragment as HomeFragment).setSearchMode(true)
            }
            (parentFragment as HomeFragment).getBinding().bottomBar.visibility = View.VISIBLE

        } else {
            (parentFragment as HomeFragment).getBinding().bottomBar.visibility = View.VISIBLE
        }


        // Reduces to isVisible together with any of fileDeleted, favouriteRemoved or not
        // stillFavourite; none of these flags is reset here.
        if (PrefsFlags.fileDeleted && isVisible || (PrefsFlags.favouriteRemoved && isVisible) || (!PrefsFlags.stillFavourite) && isVisible) {
            if (::recyclerAdapterForAllPdf.isInitialized) {
                val it = recyclerAdapterForAllPdf
                // selectedPosition comes from openPdf. If row 4 was opened and then unfavourited,
                // index 4 is removed from the adapter items before the reload, and the position is
                // reset to -1 so it is never removed twice.
                val pos = selectedPosition
                val removed = pos < it.items.size && pos >= 0
                if (removed) {
                    it.items.removeAt(pos)
                }
                if (it.items.isNotEmpty()) {
                    it.items[0].firstItem = true
                }
                if (removed) {
                    it.notifyItemRemoved(pos)
                }
            }
            selectedPosition = -1


            val dialog = HomeFragment.loadingDialog
            if (dialog != null) {
                try {
                    // Showing the dialog can throw once its window is gone, so failures are
                    // ignored.
                    dialog.show()
                } catch (e: Exception) {
                }
            }
            val owner = if (view != null) viewLifecycleOwner else null
            if (owner != null) {
                owner.lifecycleScope.launch(Dispatchers.IO + ErrorHandlerHolder.handler) {
                    // While another load is still running, this call returns at once without
                    // loading.
                    loadFiles(false)
                }
            }
        }
        isActive = false
        val activity = activity
        if (activity is MainActivity) {
            val isGrid =
                activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE).getBoolean(
                    "gridAllFiles", false
                )
            // The icon shows the mode a tap will switch to: the grid icon in list mode, the list
            // icon in grid mode.
            if (!isGrid) {
                binding?.listAndGrid?.setImageResource(R.drawable.togridviewicon)
            } else {
                binding?.listAndGrid?.setImageResource(R.drawable.tolistviewicon)
            }
        }

        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.clearSelection()
        }

        // With fewer than three files the ad is hidden, overriding updateAdVisibility above; the
        // count is taken from the list as it stood before any reload started here.
        if (allPdfList.size < 3) {
            binding?.nativeAdContainer?.root?.visibility = View.GONE
        }

    }



    /**
     * The native ad is shown only for users who are not premium and have made no purchase, when
     * the config allows it and a network is available; every other case hides it.
     */
    private fun updateAdVisibility() {
        if (!AdsFlags.isPremium && !BillingFlags.isPurchased && AdConfig.showNativeAd) {
            val context = context
            if (context != null && isNetworkAvailable(context)) {
                binding?.nativeAdContainer?.root?.visibility = View.VISIBLE
                return
            }
        }
        binding?.nativeAdContainer?.root?.visibility = View.GONE
    }

    fun hideAdContainer() {
        binding?.nativeAdContainer?.root?.visibility = View.GONE
    }


    /**
     * Observers are bound to viewLifecycleOwner, so they are dropped with each view and registered
     * again on the next one, even though the binding is reused.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        Documentfunction.changeStatusBarColor(activity, "#960018")

        updateAdVisibility()



        // Sort changes chosen in the parent are passed to the adapter once it exists.
        HomeFragment.sortingState.observe(viewLifecycleOwner) {
            if (::recyclerAdapterForAllPdf.isInitialized) {
                recyclerAdapterForAllPdf.updateSortedList(it)
            }
        }
        // Relabels the parent's select-all button to match the selection state.
        selectionModeState.observe(viewLifecycleOwner) { selectMode ->
            (parentFragment as? HomeFragment)?.getBinding()?.btnSelectAll?.text =
                if (selectMode) getString(R.string.unselectall) else getString(R.string.selectall)
        }



        binding?.emptyHeading?.setOnDebouncedListener {
        }
    }


    /**
     * Navigates to the PDF viewer only while the current destination is homeFragment, so a second
     * tap after navigation has started is ignored. It records the row in selectedPosition for
     * onResume.
     */
    fun openPdf(position: Int) {
        try {
            val entry = NavHostFragment.findNavController(this).currentBackStackEntry
            if (entry != null && entry.destination.id == R.id.homeFragment) {
                if (position < allPdfList.size && position >= 0) {
                    val bundle = Bundle()
                    bundle.putString("pdfPath", allPdfList[position].pdfPath)
                    // The id -1 and the fromAllpdf flag go to the viewer along with the path and
                    // folder id.
                    bundle.putInt("id", -1)
                    bundle.putInt("folderId", allPdfList[position].folderId)
                    bundle.putBoolean("fromAllpdf", true)
                    selectedPosition = position
                    NavHostFragment.findNavController(this)
                        .navigate(R.id.action_homeFragment_to_pdfViewFragment, bundle, null)
                }
            }
        } catch (e: ConcurrentModificationException) {
        }
    }

    /**
     * Per-showing setup runs only when the page becomes visible. It leaves selection mode, rewires
     * the parent's shared buttons for this page, and starts a load.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        if (menuVisible) {
            updateFileCount()
            isActive = false

            var fromMenu = false

            if (::recyclerAdapterForAllPdf.isInitialized) {
                // A page shown again while still in selection mode drops the selection, and
                // fromMenu records that for the merge-mode load below.
                if (isSelectionMode) {
                    recyclerAdapterForAllPdf.clearSelection()
                    setSelectionMode(false)
                    fromMenu = true
                } else if (allPdfList.size <= 6 && (parentFragment as? HomeFragment)?.getBinding()?.searchView?.isGone == true) {
                    (parentFragment as? HomeFragment)?.getBinding()?.bottomBar?.visibility = View.VISIBLE
                }
                setMergeViewVisibility(false)
            }
            // Pull-to-refresh only leaves selection mode and stops the spinner; it does not
            // reload.
            binding?.refresh?.setOnRefreshListener {
                if (isSelectionMode) {
                    exitSelectionMode()
                }
                binding?.refresh?.isRefreshing = false
            }

            (parentFragment as? HomeFragment)?.getBinding()?.menuIcon?.setOnDebouncedListener {
                if (isSelectionMode) {
                    exitSelectionMode()
                }
            }
            (parentFragment as? HomeFragment)?.getBinding()?.btnNext?.setOnDebouncedListener {
                // Fewer than two picked files shows a toast.
                if (selectedItems.size < 2) {
                    Toast.makeText(context, "Select min 2 pdf files", Toast.LENGTH_SHORT).show()
                }
            }

            val activity = activity
            // In merge mode with an empty list, the loading dialog is shown and the files are
            // loaded.
            if (activity is MainActivity && activity.isMergeMode() && allPdfList.isEmpty()) {
                try {
                    HomeFragment.loadingDialog?.show()
                } catch (_: Exception) {

                }
                val owner = if (view != null) viewLifecycleOwner else null
                if (owner != null) {
                    owner.lifecycleScope.launch(Dispatchers.IO + ErrorHandlerHolder.handler) {
                        loadFiles(fromMenu)
                    }
                }
            }
            shouldScroll = true
            // A scroll position of 0 shows the middle header again.
            binding?.recyclerView?.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                if (!shouldScroll) return@setOnScrollChangeListener
                if (scrollY == 0) {
                    binding?.midView?.visibility = View.VISIBLE
                }
            }

            // The scroll listeners of an earlier showing are taken off first, so each list keeps one.
            listScrollListener?.let { binding?.recyclerView?.removeOnScrollListener(it) }
            // Hides the keyboard and clears search focus as soon as the user starts dragging the
            // list.
            listScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        hideKeyboard()
                    }
                }
            }.also { binding?.recyclerView?.addOnScrollListener(it) }

            (parentFragment as? HomeFragment)?.getBinding()?.btnSelectAll?.setOnDebouncedListener {
                // Toggles select-all. If 5 rows exist and 5 are picked, everything is cleared; if
                // only 2 are picked, all 5 are picked, lastPosition ends at 4, and the title shows
                // 5.
                val selected = selectedItems.size
                if (allPdfList.size == selected) {
                    selectedItems.clear()
                    recyclerAdapterForAllPdf.clearSelection()
                    recyclerAdapterForAllPdf.notifyDataSetChanged()
                } else {
                    selectedItems.clear()
                    recyclerAdapterForAllPdf.selected.clear()
                    for (index in 0 until allPdfList.size) {
                        val filePath = allPdfList[index].pdfPath.toString()
                        // Rows whose path string is empty are never picked.
                        if (!selectedItems.contains(allPdfList[index]) && filePath != "") {
                            selectedItems.add(allPdfList[index])
                            recyclerAdapterForAllPdf.selected.add(index)
                            recyclerAdapterForAllPdf.lastPosition = index
                        }
                    }
                    recyclerAdapterForAllPdf.notifyDataSetChanged()

                }
                (parentFragment as? HomeFragment)?.getBinding()?.tvTitle?.text = "${selectedItems.size} ${getString(R.string.fileselected)}"
            }
            (parentFragment as? HomeFragment)?.getBinding()?.btnMerge?.setOnDebouncedListener {
                // Enters merge mode with an empty selection; any exception, such as the adapter
                // not yet being created, is dropped.
                try {
                    setMergeViewVisibility(true)
                    setSelectionMode(true)
                    selectedItems.clear()
                    recyclerAdapterForAllPdf.let {
                        it.selectionMode = true
                        it.notifyDataSetChanged()
                    }
                    Toast.makeText(context, "select files to merge", Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {

                }
            }
            // The parent's search list gets the same keyboard-hiding listener, with the previous
            // one removed first.
            searchScrollListener?.let { (parentFragment as? HomeFragment)?.getBinding()?.searchRecycler?.removeOnScrollListener(it) }
            searchScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        hideKeyboard()
                    }
                }
            }.also { (parentFragment as? HomeFragment)?.getBinding()?.searchRecycler?.addOnScrollListener(it) }
            binding?.listAndGrid?.setOnDebouncedListener {
                // Passes the current mode, so the toggle switches to the other one.
                toggleGridView(isGridView)
            }
            binding?.sorting?.setOnDebouncedListener {
                // Always applies and saves the "fd" code, then redraws the list.
                sortFiles("fd", allPdfList)
                if (::recyclerAdapterForAllPdf.isInitialized) {
                    recyclerAdapterForAllPdf.notifyDataSetChanged()
                }
            }


            val owner = if (view != null) viewLifecycleOwner else null
            if (owner != null) {
                owner.lifecycleScope.launch(Dispatchers.IO + ErrorHandlerHolder.handler) {
                    // Every showing starts a load, which refreshes the shared list from the
                    // database.
                    loadFiles(true)
                }
            }
            binding?.midView?.visibility = View.VISIBLE
        }

    }

    /**
     * Flips between list and grid: it saves the choice, installs a layout manager with 1 or 2
     * columns, reattaches the adapter, and updates the icon and margins. It does nothing until the
     * adapter exists.
     */
    private fun toggleGridView(wasGridView: Boolean) {
        val activity = activity
        if (activity is MainActivity && this::recyclerAdapterForAllPdf.isInitialized) {
            if (wasGridView) {
                isGridView = false
                activity
                    .getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE).edit().putBoolean(
                        "gridAllFiles", false
                    ).apply {
                        apply()
                        commit()
                    }
                // Switch to list view
                setRefreshMargins(binding?.refresh!!, 0, dpToPx(), 0)
                binding?.recyclerView?.layoutManager = GridLayoutManager(activity, 1)
                binding?.recyclerView?.adapter = recyclerAdapterForAllPdf
                binding?.listAndGrid?.setImageResource(R.drawable.togridviewicon)
            } else {
                isGridView = true
                activity
                    .getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE).edit().putBoolean(
                        "gridAllFiles", true
                    ).apply {
                        apply()
                        commit()
                    }
                // Switch to grid view
                val spanCount = 2
                val layoutManager = GridLayoutManager(activity, spanCount)

                binding?.recyclerView?.layoutManager = layoutManager
                binding?.recyclerView?.adapter = recyclerAdapterForAllPdf
                binding?.listAndGrid?.setImageResource(R.drawable.tolistviewicon)
                setRefreshMargins(binding?.refresh!!, 0, dpToPx(), dpToPx())
            }

        }
    }


    // First char: d = date, f = file name, n = name; second char: a = ascending, else descending
    fun sortFiles(sortType: String, list: ArrayList<GrandModel>) {
        // Sorts list in place by the two-character code and saves the code as the default for
        // later loads. Lists of 0 or 1 items are left as they are.
        Log.i("check_for_sorting", "sorting All PDF: $sortType")
        try {
            // Codes shorter than two characters do nothing and are not saved; an unknown first
            // character sorts nothing but is still saved.
            if (sortType.isNotEmpty() && sortType.length > 1) {
                when (sortType[0]) {

                    'd' -> {
                        // Any second character other than 'a' sorts descending, so "da" puts the
                        // oldest first and "dd" puts the newest first.
                        if (sortType[1] == 'a') {
                            if (list.size > 1) {
                                list.sortWith(compareBy { it.dateModified })
                            }
                        } else if (list.size > 1) {
                            list.sortWith(compareByDescending { it.dateModified })
                        }
                    }

                    'f' -> {
                        if (sortType[1] == 'a') {
                            if (list.size > 1) {
                                list.sortWith(compareBy { it.pdfName })
                            }
                        } else if (list.size > 1) {
                            list.sortWith(compareByDescending { it.pdfName })
                        }
                    }

                    'n' -> {
                        if (sortType[1] == 'a') {
                            if (list.size > 1) {
                                // Compares pdfName as text ignoring case, so "apple", "Banana",
                                // "cherry" stays in that order when ascending.
                                list.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.pdfName.toString() })
                            }
                        } else if (list.size > 1) {
                            list.sortWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.pdfName.toString() })
                        }
                    }


                }
                // The code is saved only while the host is MainActivity; loadFiles reads it back.
                val activity = activity
                if (activity is MainActivity) {
                    val sharedPrefsEdit =
                        activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE).edit()
                    sharedPrefsEdit.putString("sorting", sortType)
                    sharedPrefsEdit.apply()
                }
            }
        } catch (_: Exception) {
        }

    }


    /**
     * allPdfList is shared by every instance and outlives the fragment. Loads read the files on IO
     * and hand the list over on the main thread, where the adapter reads it.
     */
    companion object {
        /**
         * Set in onCreateView and cleared in onDestroy.
         */
        var instance: FavouriteFragment? = null
        /**
         * Row last opened through openPdf, or -1 when none is pending; onResume consumes it.
         */
        var selectedPosition = -1
        /**
         * When true, onPause keeps selectedItems.
         */
        var keepSelection = false
        /**
         * Shared across instances. It is replaced in loadFiles and shortened by the favourite
         * toggle, both on the main thread.
         */
        val allPdfList = ArrayList<GrandModel>()

        /**
         * Observed in onViewCreated to relabel the parent's select-all button.
         */
        val selectionModeState = MutableLiveData(false)
    }


    /**
     * true shows the merge header: Next and the selected count, with the menu, merge and
     * select-all buttons hidden and pull-to-refresh disabled. false restores the normal title,
     * menu and merge buttons. Select-all stays hidden in both cases.
     */
    fun setMergeViewVisibility(visible: Boolean) {
        (parentFragment as? HomeFragment)?.getBinding()?.btnNext?.visibility =
            if (visible) View.VISIBLE else View.GONE
        if (visible) {
            Log.i("check_from_where", "visibleHideMergeView: All pdf done")
            binding?.midView?.visibility = View.GONE
            Log.i("log_check_mid_view_vis", "visibleHideMergeView: 1")
            (parentFragment as? HomeFragment)?.getBinding()?.menuIcon?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.btnMerge?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.btnSelectAll?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.btnNext?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.tvTitle?.text =
                "${selectedItems.size} ${getString(R.string.fileselected)}"
            (parentFragment as? HomeFragment)?.getBinding()?.btnNext?.text = "Next"
            binding?.refresh?.isEnabled = false
        } else {
            Log.i("check_from_where", "visibleHideMergeView: All pdf Visible")
            binding?.midView?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.menuIcon?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.btnSelectAll?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.btnMerge?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.btnNext?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.tvTitle?.text =
                getString(R.string.document_scanner)
            binding?.refresh?.isEnabled = true
        }
    }


    /**
     * true hides the normal header and shows select-all and the selected count. It also locks the
     * parent's pager so the user cannot swipe to another page mid-selection. false restores the
     * header and unlocks paging. isSelectionMode is updated last.
     */
    fun setSelectionMode(enabled: Boolean) {

        if (enabled) {
            // Hide UI elements and show selection mode UI
            binding?.midView?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.btnMerge?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.headerActions?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.btnSelectAll?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.menuIcon?.setImageResource(R.drawable.menu)
            (parentFragment as? HomeFragment)?.getBinding()?.tvTitle?.text =
                "${selectedItems.size} ${getString(R.string.fileselected)}"
            (parentFragment as? HomeFragment)?.getBinding()?.headerIcons?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.bottomBar?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.myViewPager?.isUserInputEnabled = false
        } else {


            binding?.midView?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.btnSelectAll?.visibility = View.GONE
            (parentFragment as? HomeFragment)?.getBinding()?.headerActions?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.btnMerge?.visibility = View.VISIBLE
            (parentFragment as? HomeFragment)?.getBinding()?.tvTitle?.text =
                getString(R.string.document_scanner)
            (parentFragment as? HomeFragment)?.getBinding()?.menuIcon?.setImageResource(0)
            (parentFragment as? HomeFragment)?.getBinding()?.headerIcons?.visibility = View.VISIBLE
            // The bottom bar comes back only when search is not open.
            if ((parentFragment as? HomeFragment)?.getBinding()?.searchView?.visibility != View.VISIBLE) {
                (parentFragment as? HomeFragment)?.getBinding()?.bottomBar?.visibility = View.VISIBLE
            }
            (parentFragment as? HomeFragment)?.getBinding()?.myViewPager?.isUserInputEnabled = true

        }
        isSelectionMode = enabled
    }


    /**
     * Reloads favourites and must run off the main thread, since it queries the database and
     * checks files directly. Both the early exit and the full load return false.
     */
    suspend fun loadFiles(fromMenu: Boolean): Boolean {
        if (isLoading) {
            return false
        }
        isLoading = true
        // The adapter is created on the main thread before the list changes, so the notify below
        // has something to notify.
        withContext(Dispatchers.Main) {
            if (!::recyclerAdapterForAllPdf.isInitialized) {
                setupRecyclerView()
            }
        }
        // The new list is built apart; the shared list, which the adapter is bound to, takes its
        // contents on the main thread just before the adapter is told, so repeated loads never
        // append duplicates.
        val loaded = ArrayList<GrandModel>()
        val pdfList = ArrayList<File>()
        // Only favourites whose file still exists become rows.
        for (table in favAndRecentDb.getAllFavourites()) {
            if (File(table.filePath).exists()) {
                pdfList.add(File(table.filePath))
                continue
            }
            // Favourites whose file is gone are removed from the database
            favAndRecentDb.deleteFavourite(table.filePath)
        }
        val activity = activity
        // Without a MainActivity host no rows are built, so the shared list ends up empty and the
        // empty view shows, while the cleanup above still happens.
        if (activity is MainActivity) {
            for (file in pdfList) {
                loaded.add(
                    GrandModel(-1, 0, file.absolutePath, "", false, 0, 0, 0L, "", 0L, false, true)
                )
            }
            // With no saved code, "fd" is used.
            val sorting =
                activity.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                    .getString("sorting", "fd")
            if (sorting != null) {
                try {
                    sortFiles(sorting, loaded)
                } catch (e: Exception) {
                }
            }
        }
        // The swap, notify, empty view and count all happen together on the main thread, and
        // isLoading is cleared last so the next load can start.
        withContext(Dispatchers.Main) {
            allPdfList.clear()
            allPdfList.addAll(loaded)
            if (::recyclerAdapterForAllPdf.isInitialized) {
                recyclerAdapterForAllPdf.notifyDataSetChanged()
            }
            // Driven by the count of existing files; with a MainActivity host this matches the
            // number of rows.
            showEmptyView(pdfList.isEmpty())
            updateFileCount()
            isLoading = false
        }
        return false
    }

    /**
     * Hides the keyboard and clears focus from the parent's search field.
     */
    fun hideKeyboard() {
        val activity = activity
        if (activity is MainActivity) {
            Documentfunction.hideKeyboard(activity)
            (parentFragment as? HomeFragment)?.getBinding()?.searchEdit?.clearFocus()
        }
    }

    /**
     * The argument sets the empty icon and heading, but an empty shared list shows them anyway and
     * hides the sort button, so the list's state has the last word.
     */
    fun showEmptyView(isEmpty: Boolean) {
        if (isEmpty) {
            binding?.emptyIcon?.setImageResource(R.drawable.emptyfolder)
            binding?.emptyHeading?.text = getString(R.string.nopdffilefound)
        }
        binding?.emptyHeading?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding?.emptyIcon?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        if (allPdfList.isEmpty()) {
            binding?.emptyHeading?.visibility = View.VISIBLE
            binding?.emptyIcon?.visibility = View.VISIBLE
            binding?.sorting?.gone()
        } else {
            binding?.sorting?.visible()
        }
    }

    fun refreshItem(position: Int) {
        // Posts the notify to the main thread on a scope not tied to the fragment, and skips it
        // until the adapter exists.
        CoroutineScope(Dispatchers.Main).launch {
            if (::recyclerAdapterForAllPdf.isInitialized) {
                recyclerAdapterForAllPdf.notifyItemChanged(position)
            }
        }
    }

    fun updateFileCount() {
        // Shows the shared list's size, for example "Files(7)" for seven rows.
        binding?.tvFileCount?.text = "Files(${allPdfList.size})"
    }
}
