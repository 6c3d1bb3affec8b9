/*
 * Shows the PDFs handed over from My files as a list, and either splits the file that is tapped
 * or, in merge mode, passes the checked files on to the merge screen. When the fragment object is
 * built, it copies the pending paths and the mode from MyDocumentFragment. onViewCreated then runs
 * getList on an IO coroutine, which refills the shared sharedItems list and, back on the main
 * thread, builds the adapter and the empty state. The fragment is the adapter's PdfToolListener:
 * onItemClick starts a split, while onSelectionChanged and selectSingle keep selectedItems and the
 * heading current. Storage permission decides whether the list or the allow-access prompt is
 * shown, and it is checked again on each resume.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.google.android.material.button.MaterialButton
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.HomeFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.MyDocumentFragment
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BaseFragment
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import unnamed.AdConfig
import unnamed.PdfToolListener
import unnamed.ToolPdfAdapter
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentSelectionBinding
import unnamed.PrefsFlags
import unnamed.InterstitialAdHelper
import unnamed.InsetsListener
import unnamed.CreateFileCallback
import unnamed.NativeAdManager
import unnamed.AdPlacement
import unnamed.ChooserSplit
import unnamed.RecyclerInsetsBuilder
import unnamed.BackPressFlag
import unnamed.AdFlagsMain
import unnamed.BackPressCallback
import unnamed.AdFlagsSecondary
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import unnamed.FavAndRecentDb
import unnamed.openMerge
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import android.app.ProgressDialog
import androidx.fragment.app.FragmentActivity
import unnamed.NativeAdLoadCallback

/**
 * Passed as the listener to ToolPdfAdapter in setupAdapter, so the adapter's callbacks arrive in
 * the override methods below.
 */
class SelectionFragment : BaseFragment(), PdfToolListener {
    private lateinit var binding: FragmentSelectionBinding
    /**
     * Index into sharedItems of the file to split. onItemClick writes it just before doSplitting
     * reads it.
     */
    private var selectedPosition = 0
    /**
     * doSplitting makes a new dialog for each split, and reassigning the field drops the reference
     * to any earlier dialog.
     */
    var progressDialog: ProgressDialog? = null
    private lateinit var createFileCallback: CreateFileCallback
    lateinit var favAndRecentDb: FavAndRecentDb
    private lateinit var recyclerAdapterForAllPdf: ToolPdfAdapter
    /**
     * Guard for getList. Only getList sets it, and nothing in this class clears it, so later calls
     * on the same instance return false at once.
     */
    private var isListLoading = false
    // The picked files and the tool (merge or split) come from My files, which opened this screen.
    var isMergeMode = MyDocumentFragment.getInstance().isMergeMode
    /**
     * Last position from selectSingle, or -1 for none. setupAdapter passes it to each new adapter
     * and seeds selectedItems with it.
     */
    private var savedSelection = -1
    /**
     * Handler that ignores every exception, so a coroutine launched with it ends quietly on
     * failure instead of crashing the app.
     */
    private val coroutineContext = CoroutineExceptionHandler { _, _ -> }

    /**
     * Registered as a property initializer, so it exists before the fragment starts, as
     * registerForActivityResult requires. The result callback is empty; onResume calls
     * updateAccessViews, which checks the permission again.
     */
    private val permissionLauncher =
        registerForActivityResult(RequestMultiplePermissions()) {
        }
    /**
     * Each pending item is cast to GrandModel, and a null path becomes an empty string. map
     * returns a new list, so the clear in onResume does not empty this copy.
     */
    private var pdfPaths: List<String> = MyDocumentFragment.getInstance().pendingItems.map { (it as GrandModel).pdfPath.orEmpty() }

    companion object {
        /**
         * Position of the file last tapped for splitting. onResume passes it to refreshItem and
         * then resets it to -1.
         */
        var pendingSelection = -1
        // Shared by every instance and kept across fragment recreation. getList refills it with
        // this screen's files.
        val sharedItems = ArrayList<GrandModel>()

        /**
         * Does nothing without storage permission, so the empty icon and heading stay as they
         * were. With permission, show=true sets the folder icon and the no-PDF text before both
         * are made visible; show=false only hides them.
         */
        fun showEmptyState(fragment: SelectionFragment, show: Boolean) {
            if (fragment.checkPermissionForReadExternalStorage()) {
                if (show) {
                    fragment.binding.emptyIcon.setImageResource(R.drawable.emptyfolder)
                    fragment.binding.emptyHeading.text = fragment.getString(R.string.nopdffilefound)
                }
                fragment.binding.emptyHeading.visibility = if (show) View.VISIBLE else View.GONE
                fragment.binding.emptyIcon.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The binding is built by hand: each required child is looked up in the order of the
        // nested checks below.
        val view = inflater.inflate(R.layout.fragment_selection, container, false)
        // Holds the ID of the last view looked up, so when a check fails the exception names the
        // first missing child. For example, a layout without btnNext stops at the third check with
        // id = R.id.btnNext.
        var id = R.id.allowAccessBtn
        val allowAccessBtn = ViewBindings.findChildViewById<MaterialButton>(view, R.id.allowAccessBtn)
        if (allowAccessBtn != null) {
            id = R.id.backBtn
            val backBtn = ViewBindings.findChildViewById<ImageView>(view, R.id.backBtn)
            if (backBtn != null) {
                id = R.id.btnNext
                val btnNext = ViewBindings.findChildViewById<TextView>(view, R.id.btnNext)
                if (btnNext != null) {
                    id = R.id.emptyFiles
                    val emptyFiles = ViewBindings.findChildViewById<TextView>(view, R.id.emptyFiles)
                    if (emptyFiles != null) {
                        id = R.id.emptyHeading
                        val emptyHeading = ViewBindings.findChildViewById<TextView>(view, R.id.emptyHeading)
                        if (emptyHeading != null) {
                            id = R.id.emptyIcon
                            val emptyIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.emptyIcon)
                            if (emptyIcon != null) {
                                id = R.id.heading
                                val heading = ViewBindings.findChildViewById<TextView>(view, R.id.heading)
                                if (heading != null) {
                                    id = R.id.native_ad_container
                                    val nativeAdView = ViewBindings.findChildViewById<View>(view, R.id.native_ad_container)
                                    if (nativeAdView != null) {
                                        val nativeAdBinding = NativeAdBinding.bind(nativeAdView)
                                        id = R.id.progressBar
                                        val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progressBar)
                                        if (progressBar != null) {
                                            id = R.id.recyclerView
                                            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerView)
                                            if (recyclerView != null) {
                                                id = R.id.topView
                                                val topView = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.topView)
                                                if (topView != null) {
                                                    // The root is cast to ConstraintLayout, so a layout
                                                    // with another root type throws ClassCastException
                                                    // here.
                                                    val root = view as ConstraintLayout
                                                    binding =
                                                        FragmentSelectionBinding(
                                                            root,
                                                            allowAccessBtn,
                                                            backBtn,
                                                            btnNext,
                                                            emptyFiles,
                                                            emptyHeading,
                                                            emptyIcon,
                                                            heading,
                                                            nativeAdBinding,
                                                            progressBar,
                                                            recyclerView,
                                                            topView,
                                                        )
                                                    return root
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the nested lookups returned null.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * With permission, passes the allow-access button and the message to InterstitialAdHelper.hide
     * and the list to show. Without permission, it does the reverse.
     */
    fun updateAccessViews() {
        try {
            if (checkPermissionForReadExternalStorage()) {
                InterstitialAdHelper.hide(binding.allowAccessBtn)
                InterstitialAdHelper.hide(binding.emptyFiles)
                InterstitialAdHelper.show(binding.recyclerView)
            } else {
                InterstitialAdHelper.show(binding.allowAccessBtn)
                InterstitialAdHelper.show(binding.emptyFiles)
                InterstitialAdHelper.hide(binding.recyclerView)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
    }

    /**
     * Called by the adapter when a row is tapped. The position is stored both in the shared
     * pendingSelection, for onResume, and in selectedPosition, for doSplitting.
     */
    override fun onItemClick(position: Int) {
        val checker = "view"
        Log.i("sorting", "in-itemClickForHome: 1")
        if (checker == "view") {
            try {
                // Rejects positions outside sharedItems. With 4 items, position 4 is only logged.
                if (position < sharedItems.size && position >= 0) {
                    Log.i("sorting", "in-itemClickForHome: 2")
                    pendingSelection = position
                    selectedPosition = position
                    doSplitting()
                } else {
                    Log.i("sorting", "itemClickForHome: 3")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                InterstitialAdHelper.logError(e.localizedMessage)
            }
        } else {
            Log.i("sorting", "itemClickForHome: 4")
        }
    }

    override fun onSelectionChanged(
        selectedPosition: Int,
        removeAdd: String,
    ) {
        // Only the exact string "remove" removes. Because the list holds Ints, remove drops the
        // element equal to the position, not the entry at that index.
        val isRemove = removeAdd == "remove"
        if (isRemove) {
            if (selectedItems.contains(selectedPosition)) {
                selectedItems.remove(selectedPosition)
            }
        } else {
            // Any other value appends, without checking whether the position is already in the
            // list.
            selectedItems.add(selectedPosition)
        }
        // The count is the list size. With positions 2 and 5 checked, the heading reads "2"
        // followed by the fileselected string.
        val headingText =
            if (selectedItems.isNotEmpty()) {
                "${selectedItems.size} ${getString(R.string.fileselected)}"
            } else {
                getString(R.string.no_file_selected)
            }
        binding.heading.text = headingText
    }

    /**
     * Replaces any earlier selection with this one position and records it in savedSelection, so
     * setupAdapter can restore it.
     */
    override fun selectSingle(position: Int) {
        try {
            selectedItems.clear()
            selectedItems.add(position)
            savedSelection = position
        } catch (e: Exception) {
        }
    }

    /**
     * Positions in sharedItems that are checked in merge mode. The Next button maps them back to
     * GrandModel entries.
     */
    private val selectedItems = ArrayList<Int>()

    /**
     * Below Android 11, returns true if the read permission is granted; otherwise it returns the
     * result of the write-permission check. For example, read denied and write granted gives true.
     */
    fun checkPermissionForReadExternalStorage(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
            return true // Android 11+ always granted
        }

        val readPermission =
            ContextCompat.checkSelfPermission(
                (activity as MainActivity).applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            return ContextCompat.checkSelfPermission(
                (activity as MainActivity).applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("back_press_checker", "inside SelectionFragment onViewCreated")
        // Clears the shared back-press flag each time this screen's view is created.
        BackPressFlag.isPressed = false
        Log.i("back_press_checker", "inside SelectionFragment onViewCreated after")

        InterstitialAdHelper.show(binding.progressBar)
        // Runs on IO with the silent handler. getList switches to the main thread itself for every
        // view change.
        lifecycleScope.launch(Dispatchers.IO + coroutineContext) {
            getList()
        }
        try {
            setupAllowAccessButton()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
        try {
            updateAccessViews()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
        // Sends an analytics event for the screen that is shown, chosen by isMergeMode.
        if (isMergeMode) {
            postAnalytic("merge_screen_display")
        } else {
            postAnalytic("split_screen_display")
        }
        // In merge mode Next hands the checked files to the merge screen.
        binding.btnNext.setOnClickListener {
            // In split mode this click does nothing; a split starts from onItemClick instead.
            if (isMergeMode) openMerge(this, selectedItems.map { sharedItems[it] })
        }
    }

    override fun onResume() {
        super.onResume()
        // Safe to clear here, because pdfPaths already holds its own copy of these items' paths.
        MyDocumentFragment.getInstance().pendingItems.clear()
        // Registers the back-press handling for this screen on each resume.
        configureBackPress(BackPressCallback(this, 0))
        try {
            updateAccessViews()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
        setMenuVisibility(true)
        // Reduces to isVisible && (showWhenMergeShown || showWhenSplitShown ||
        // !showWhenScanShown).
        if (((PrefsFlags.showWhenMergeShown && isVisible) ||
                PrefsFlags.showWhenSplitShown && isVisible) ||
            (!PrefsFlags.showWhenScanShown && isVisible)
        ) {
            // The adapter exists only after getList has run setupAdapter, so the check avoids an
            // UninitializedPropertyAccessException on an early resume.
            if (::recyclerAdapterForAllPdf.isInitialized) {
                // Redraws the row tapped before the split. It passes -1 when nothing was tapped.
                recyclerAdapterForAllPdf.refreshItem(pendingSelection)
            }
            pendingSelection = -1
            // Shows again the dialog that HomeFragment keeps open, if there is one. Failures while
            // showing it are only logged.
            if (HomeFragment.openedDialog != null) {
                try {
                    HomeFragment.openedDialog!!.show()
                } catch (e: IllegalArgumentException) {
                    Log.i("TAG", "onReceive: ", e)
                } catch (e: Exception) {
                    Log.i("TAG", "onReceive: ", e)
                }
            }
            CoroutineScope(Dispatchers.IO).launch {
            }
        }
    }

    /**
     * Splits the file at selectedPosition when it is at most 200.5 MB; otherwise control falls
     * through to the toast.
     */
    fun doSplitting() {
        Log.i("sorting", "in-doSpliting: 2-a")
        try {
            Log.i("sorting", "in-doSpliting: 2-b")
            if (selectedPosition < sharedItems.size && selectedPosition >= 0) {
                // get size of file in MB
                val fileLength = sharedItems[selectedPosition].pdfPath?.let { File(it).length() }
                // A null path makes fileLength null, and the !! throws NullPointerException, which
                // the outer catch logs. For example, 104,857,600 bytes / 1,048,576 = 100.0 MB,
                // which passes the limit.
                val filesize = fileLength!! / (1024 * 1024).toDouble()
                if (filesize <= 200.5) {
                    try {
                        // Without an activity no dialog is created, and the split still goes
                        // ahead.
                        activity?.let { currentActivity ->
                            progressDialog = ProgressDialog(currentActivity, 3)
                            progressDialog?.window?.setBackgroundDrawable(
                                ColorDrawable(Color.TRANSPARENT),
                            )
                            progressDialog?.setCancelable(false)
                            progressDialog?.show()
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        InterstitialAdHelper.logError(e.localizedMessage)
                    }

                    val dialogeModel =
                        Documentfunction.setupProgressDialog(requireContext(), 8)
                    dialogeModel.heading?.text = getString(R.string.spliting)
                    // The bounds are checked again before the file is read from sharedItems.
                    if (selectedPosition < sharedItems.size && selectedPosition >= 0) {
                        val file: File?
                        file = sharedItems[selectedPosition].pdfPath?.let { File(it) }

                        // splitFile runs on a fresh IO scope, not on lifecycleScope, so leaving
                        // the screen does not cancel it. It gets this fragment and the dialog
                        // model to report into.
                        val state = ChooserSplit(0)
                        CoroutineScope(Dispatchers.IO).launch {
                            state.splitFile(this@SelectionFragment, dialogeModel, file, "")
                        }
                        return
                    }
                    // Reached only if the second bounds check fails. It closes the dialog opened
                    // above.
                    progressDialog?.dismiss()
                    return
                }
            }
            // Shown when the file is over 200.5 MB, and also when selectedPosition is out of
            // range.
            Toast.makeText(context, "Can't split large file", Toast.LENGTH_SHORT).show()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
    }

    /**
     * Rebuilds sharedItems from pdfPaths and then sets up the list on the main thread. It returns
     * false on every path.
     */
    suspend fun getList(): Boolean {
        Log.d("MyPTag123", "getList: called ${pdfPaths.size}")
        // Returns at once when the guard is already set, so a second call leaves the list and the
        // progress bar as they are.
        if (isListLoading) return false
        isListLoading = true

        withContext(Dispatchers.Main) {
            InterstitialAdHelper.show(binding.progressBar)
        }

        // Only process if activity is still attached
        if (activity != null && activity is MainActivity) {
            // sharedItems belongs to the companion. Clearing it throws away another instance's
            // entries. Without a MainActivity host the old contents are kept.
            sharedItems.clear()
            for (path in pdfPaths) {
                // Each path becomes one GrandModel, so three paths give three rows in order.
                val pdfModel =
                    GrandModel(-1, 0, path, "", false, 0, 0, 0L, "", 0L, false, true)
                sharedItems.add(pdfModel)
            }
        }

        try {
            lifecycleScope.launch(Dispatchers.IO + coroutineContext) {
            }
        } catch (e: Exception) {
        }

        // Views may only be touched on the main thread. An empty list shows the empty state,
        // provided the permission check passes.
        withContext(Dispatchers.Main) {
            InterstitialAdHelper.hide(binding.progressBar)
            setupAdapter()
            showEmptyState(this@SelectionFragment, sharedItems.isEmpty())
        }
        withContext(Dispatchers.Main) {
        }
        return false
    }

    /**
     * A new adapter is made only when hosted by MainActivity. The selection restore below then
     * runs only if an adapter exists from this call or an earlier one.
     */
    fun setupAdapter() {
        if (activity != null && activity is MainActivity) {
            recyclerAdapterForAllPdf =
                ToolPdfAdapter((activity as MainActivity?)!!, this@SelectionFragment, null, true, isMergeMode)
            recyclerAdapterForAllPdf.setHasStableIds(true)
            // One column, so the grid behaves as a vertical list.
            binding.recyclerView.layoutManager = GridLayoutManager(activity, 1)

            binding.recyclerView.setHasFixedSize(true)
            binding.recyclerView.adapter = recyclerAdapterForAllPdf

            // Builds an inset config from the recycler and installs a listener that applies it
            // whenever window insets are dispatched.
            val insetsBuilder = RecyclerInsetsBuilder(binding.recyclerView)
            insetsBuilder.applyPadding()
            val insetsConfig = insetsBuilder.build()
            binding.recyclerView.setOnApplyWindowInsetsListener(InsetsListener(binding.recyclerView, insetsConfig))
        }
        if (::recyclerAdapterForAllPdf.isInitialized) {
            recyclerAdapterForAllPdf.setMergeMode(isMergeMode)
            // Restores the single selection recorded by selectSingle. A value of -1 is passed
            // through unchanged.
            recyclerAdapterForAllPdf.setSelectedPosition(savedSelection)

            // Resets the checked list to match the adapter. The heading text is not updated here.
            selectedItems.clear()
            if (savedSelection != -1) {
                selectedItems.add(savedSelection)
                Log.i("checkSelectedList", "in-if: setAdapterForPdf: $selectedItems")
            } else {
                Log.i("checkSelectedList", "in-else: setAdapterForPdf: $selectedItems")
            }
        }
    }

    /**
     * If permission is already granted, a tap only refreshes the views; otherwise it asks for both
     * permissions in one request.
     */
    fun setupAllowAccessButton() {
        try {
            binding.allowAccessBtn.setOnClickListener(
                View.OnClickListener { _: View? ->
                    if (checkPermissionForReadExternalStorage()) {
                        updateAccessViews()
                    } else {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            ),
                        )
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
    }

    fun loadNativeAdForSplit() {
        // The title is bound before the checks, so it is set even when the ad container ends up
        // hidden.
        InterstitialAdHelper.bindTitle(binding.nativeAdContainer.root, AdConfig.splitNativeAdTitle)
        // Either disable flag, or the split toggle being off, hides the container and stops.
        if (AdFlagsMain.isAdsDisabled ||
            AdFlagsSecondary.isAdsDisabled ||
            !AdConfig.isSplitNativeAdsOn
        ) {
            InterstitialAdHelper.hide(binding.nativeAdContainer.root)
            return
        }
        val currentContext = context
        // A missing context or no network also hides the container, so nothing is requested
        // offline.
        if (currentContext == null || !InterstitialAdHelper.isNetworkAvailable(currentContext)) {
            InterstitialAdHelper.hide(binding.nativeAdContainer.root)
            return
        }
        val adContext = context ?: return
        // A cached ad is shown only while the fragment is visible. When it is not visible, nothing
        // happens and the ad stays cached.
        if (NativeAdManager.nativeAd != null) {
            if (isVisible && context != null) {
                NativeAdManager.showNativeAd(
                    NativeAdManager.nativeAd,
                    context ?: return,
                    binding.nativeAdContainer.nativeAdContainer,
                    binding.nativeAdContainer.admobNativeContainer,
                    AdPlacement.NATIVE_7B,
                )
                // Clears the shared slot after showing, so the same ad object is not shown again.
                NativeAdManager.nativeAd = null
            }
        } else {
            // onAdLoaded is a single slot. Assigning it replaces any earlier callback, so only
            // this fragment is notified when the load finishes.
            NativeAdManager.onAdLoaded = null
            // The cast to FragmentActivity throws ClassCastException if the fragment's context is
            // not one.
            NativeAdManager.onAdLoaded = NativeAdLoadCallback(22, this, adContext as FragmentActivity)
            // Starts a load only when none is in progress; otherwise it waits for the current load
            // to call the new callback.
            if (!NativeAdManager.isLoading) {
                NativeAdManager.loadNativeAd(adContext, binding.root.context.getString(R.string.native_inner), "")
            }
        }
    }

    /**
     * Mirrors loadNativeAdForSplit but uses the merge title and the merge toggle.
     */
    fun loadNativeAdForMerge() {
        InterstitialAdHelper.bindTitle(binding.nativeAdContainer.root, AdConfig.mergeNativeAdTitle)

        if (AdFlagsMain.isAdsDisabled ||
            AdFlagsSecondary.isAdsDisabled ||
            !AdConfig.isMergeNativeAdsOn
        ) {
            InterstitialAdHelper.hide(binding.nativeAdContainer.root)
            return
        }
        val currentContext = context
        if (currentContext == null || !InterstitialAdHelper.isNetworkAvailable(currentContext)) {
            InterstitialAdHelper.hide(binding.nativeAdContainer.root)
            return
        }
        val adContext = context ?: return
        // Same cached-ad path as the split version, using the same NATIVE_7B placement and
        // clearing the slot after showing.
        if (NativeAdManager.nativeAd != null) {
            if (isVisible && context != null) {
                NativeAdManager.showNativeAd(
                    NativeAdManager.nativeAd,
                    context ?: return,
                    binding.nativeAdContainer.nativeAdContainer,
                    binding.nativeAdContainer.admobNativeContainer,
                    AdPlacement.NATIVE_7B,
                )
                NativeAdManager.nativeAd = null
            }
        } else {
            NativeAdManager.onAdLoaded = null
            // The cast throws ClassCastException when the context is not a FragmentActivity, as in
            // the split version.
            NativeAdManager.onAdLoaded = NativeAdLoadCallback(22, this, adContext as FragmentActivity)
            if (!NativeAdManager.isLoading) {
                NativeAdManager.loadNativeAd(adContext, binding.root.context.getString(R.string.native_inner), "")
            }
        }
    }
}
