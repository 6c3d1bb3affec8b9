/*
 * Runs the document home tab. It builds its view binding once, shows the tool buttons, a native ad
 * slot and a list of recently opened files, and passes tool taps, storage and camera permission
 * requests, a PDF picker and the ML Kit document scanner to numbered callback objects.
 * onCreateView builds the binding, onViewCreated wires the clicks and the permission-based
 * visibility, and onResume and setMenuVisibility place the ad slot and rebuild the recent list.
 * Recent files come from FavAndRecentDb, which onAttach must set first. Ad state is shared through
 * NativeAdManager's callbacks, and the fragment itself through the companion instance.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.util.TypedValue

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.google.android.material.button.MaterialButton
import com.quaverel.pdfscanner.database.RecentTable
import com.quaverel.pdfscanner.presentation.activity.MainActivity

import java.util.concurrent.CancellationException
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentMyDocumentBinding
import kotlinx.coroutines.CoroutineExceptionHandler
import androidx.activity.result.contract.ActivityResultContracts
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdContainerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.AdListItem
import unnamed.BackPressFlag
import unnamed.BaseFragment
import unnamed.DocumentClickListener
import unnamed.DocumentResultCallback
import unnamed.DocumentToolClick
import unnamed.DocumentValueAction
import unnamed.FavAndRecentDb
import unnamed.FavAndRecentDbImpl
import unnamed.HomeNativeAdListener
import unnamed.ImportPickedDocumentsJob
import unnamed.RecentOpenAction
import unnamed.RecentAdLoadedAction
import unnamed.RecentMenuAction
import unnamed.InterstitialAdHelper
import unnamed.NativeAdManager
import unnamed.RecentLayoutType
import unnamed.RecentListItem
import unnamed.RecentsAdapter
import unnamed.SharedCache
import unnamed.SharedViewModel
import unnamed.ShowHomeNativeAdJob
import unnamed.ShowRightNativeAdJob
import unnamed.StorageApiCompat
import unnamed.ViewExtensions

class MyDocumentFragment : BaseFragment() {

    /**
     * Set in onAttach. Because it is lateinit, refreshRecentsWithAd and refreshRecentList throw
     * UninitializedPropertyAccessException if they run before the fragment is attached.
     */
    lateinit var favAndRecentDB: FavAndRecentDb

    override fun onAttach(context: Context) {
        super.onAttach(context)
        favAndRecentDB = FavAndRecentDb.getInstance(context)
    }

    /**
     * Stays set after onDestroyView and is cleared only in onDestroy. A view re-created while the
     * fragment lives reuses the same binding instead of inflating again.
     */
    var binding: FragmentMyDocumentBinding? = null
    /**
     * Scoped to the hosting activity, so other fragments in that activity see the same
     * SharedViewModel and can post to copyToMyDocumentsFragment.
     */
    val sharedViewModel: SharedViewModel by activityViewModels()

    /**
     * onDestroyView resets this to false, so the ad-placement block in onResume runs again for
     * each new view.
     */
    var adSetupDone = false

    /**
     * Picks which analytics event onMergeOrSplitClicked posts: merge when true, split when false.
     */
    var isMergeMode = false

    /**
     * The static state here is one per process, not one per fragment, so any code that reads it
     * sees whichever MyDocumentFragment last built its view.
     */
    companion object {
        @JvmField
        var instance: MyDocumentFragment? = null

        @JvmField
        val sharedFlagState = MutableLiveData(false)

        @JvmStatic
        fun getInstance(): MyDocumentFragment {
            if (instance == null) {
                instance = MyDocumentFragment()
            }
            return instance!!
        }
    }

    val pendingItems = ArrayList<Any>()

    /** The recent documents last listed on this tab. */
    var documentList: List<RecentTable>? = null

    /**
     * Catches failures from coroutines launched with it, such as the import job in
     * onActivityResult, and only logs their message. The exception is not rethrown.
     */
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, e -> InterstitialAdHelper.logError(e.localizedMessage) }

    /**
     * Every launcher is registered in a property initializer, which runs while the fragment is
     * being constructed. registerForActivityResult must be called before the fragment reaches
     * CREATED, and this satisfies that. Each launcher gets its own DocumentResultCallback with a
     * distinct integer.
     */
    val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), DocumentResultCallback(this, 0))

    /**
     * Opens the system document picker for one or more local PDF files. The result arrives in
     * onActivityResult under request code 1001, which must match the check there.
     */
    fun openDocumentPicker() {
        BackPressFlag.isExternalActionStarted = true
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        }
        startActivityForResult(intent, 1001)
    }

    /**
     * setToolPending(true) is written for every selected tool except 3. The permission step then
     * either opens the picker at once or asks for read and write storage first, and
     * storagePermissionLauncher's callback handles the answer.
     */
    fun onMergeOrSplitClicked() {
        BackPressFlag.isExternalActionStarted = true

        val currentTool = sharedPrefs.getSelectedTool()
        if (currentTool != 3) {
            sharedPrefs.setToolPending(true)
        }

        if (isMergeMode) {
            postAnalytic("merge_pdf_icon_click")
        } else {
            postAnalytic("split_pdf_icon_click")
        }

        // Does nothing once the fragment is detached, because
        // checkPermissionForReadExternalStorage casts activity to MainActivity.
        if (activity != null) {
            if (checkPermissionForReadExternalStorage()) {
                openDocumentPicker()
            } else {
                val permissions =
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                storagePermissionLauncher.launch(permissions)
            }
        }
    }


    val pickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
        DocumentResultCallback(this, 2)
    )

    /**
     * Returns true when no request is needed: on API levels above Q (29), or when write storage is
     * already granted. Otherwise it starts the permission request and returns false, so the caller
     * should wait for legacyStoragePermissionLauncher's callback instead of going on.
     */
    fun requestLegacyWriteStorage(activity: FragmentActivity): Boolean {
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            legacyStoragePermissionLauncher.launch(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            )
            false
        } else true
    }

    val legacyStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), DocumentResultCallback(this, 3))

    val multiplePermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), DocumentResultCallback(this, 4))


    val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), DocumentResultCallback(this, 5))

    val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), DocumentResultCallback(this, 6))

    /**
     * The user's answer goes to DocumentResultCallback(this, 6) through cameraPermissionLauncher.
     */
    fun requestCameraPermission() {
        cameraPermissionLauncher.launch(arrayOf(android.Manifest.permission.CAMERA))
    }

    /**
     * Casts the host activity to MainActivity. This throws if the fragment is detached or hosted
     * by another activity.
     */
    fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            (this@MyDocumentFragment.activity as MainActivity).applicationContext,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns quietly when detached. Otherwise it sets up the ML Kit scanner with gallery import
     * off, at most 100 pages, and both a PDF and JPEG pages as results.
     */
    fun launchDocumentScanner() {
        val activity = activity ?: return

        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(false)
            .setPageLimit(100)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF, GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .build()
        val scanner = GmsDocumentScanning.getClient(options)

        val onScanSuccess = DocumentValueAction(this, 0)
        // getStartScanIntent yields an IntentSender asynchronously. Success hands it to
        // DocumentValueAction(this, 0), and failure goes to DocumentResultCallback(this, 1).
        scanner.getStartScanIntent(activity).addOnSuccessListener { result ->
            onScanSuccess.invoke(result)
        }.addOnFailureListener(DocumentResultCallback<Any>(this, 1))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Set for every result, whatever the request code, before the request code is checked.
        BackPressFlag.isExternalActionStarted = true
        // -1 is Activity.RESULT_OK. A cancelled picker (0) or any other request code does not
        // start an import.
        if (requestCode == 1001 && resultCode == -1) {
            // The import runs on Dispatchers.IO, tied to the fragment's lifecycle, and gets the
            // picker's data intent. Errors go to coroutineExceptionHandler.
            lifecycleScope.launch(Dispatchers.IO + coroutineExceptionHandler, block = ImportPickedDocumentsJob(data, this, null))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation and binding happen only on the first call. Later calls reuse the cached
        // binding and return its root.
        if (binding == null) {
            // Inflated with a null parent, so the returned view is attached only by the fragment
            // framework.
            val view = inflater.inflate(R.layout.fragment_my_document, null, false)
            // Id of the view being looked up, reported if it is missing
            var id = R.id.allowAccessBtn
            // A do-while(false) with a labeled break acts as a block with early exit. The first
            // lookup that returns null leaves the block with binding still null, and id names that
            // view.
            bind@ do {
                val allowAccessBtn = ViewBindings.findChildViewById<MaterialButton>(view, R.id.allowAccessBtn) ?: break@bind
                id = R.id.btn_convert
                val btnConvert = ViewBindings.findChildViewById<TextView>(view, R.id.btn_convert) ?: break@bind
                id = R.id.btn_downloads
                val btnDownloads = ViewBindings.findChildViewById<TextView>(view, R.id.btn_downloads) ?: break@bind
                id = R.id.btn_id
                val btnId = ViewBindings.findChildViewById<TextView>(view, R.id.btn_id) ?: break@bind
                id = R.id.btn_import
                val btnImport = ViewBindings.findChildViewById<TextView>(view, R.id.btn_import) ?: break@bind
                id = R.id.btn_merge
                val btnMerge = ViewBindings.findChildViewById<TextView>(view, R.id.btn_merge) ?: break@bind
                id = R.id.btn_protect
                val btnProtect = ViewBindings.findChildViewById<TextView>(view, R.id.btn_protect) ?: break@bind
                id = R.id.btn_recents
                val btnRecents = ViewBindings.findChildViewById<TextView>(view, R.id.btn_recents) ?: break@bind
                id = R.id.btn_scan
                val btnScan = ViewBindings.findChildViewById<TextView>(view, R.id.btn_scan) ?: break@bind
                id = R.id.btn_split
                val btnSplit = ViewBindings.findChildViewById<TextView>(view, R.id.btn_split) ?: break@bind
                id = R.id.cardView
                val cardView = ViewBindings.findChildViewById<CardView>(view, R.id.cardView) ?: break@bind
                id = R.id.emptyFiles
                val emptyFiles = ViewBindings.findChildViewById<TextView>(view, R.id.emptyFiles) ?: break@bind
                id = R.id.emptyHeading
                val emptyHeading = ViewBindings.findChildViewById<TextView>(view, R.id.emptyHeading) ?: break@bind
                id = R.id.emptyIcon
                val emptyIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.emptyIcon) ?: break@bind
                id = R.id.emptySubTxt
                val emptySubTxt = ViewBindings.findChildViewById<TextView>(view, R.id.emptySubTxt) ?: break@bind
                id = R.id.linearLayout4
                val linearLayout4 = ViewBindings.findChildViewById<LinearLayout>(view, R.id.linearLayout4) ?: break@bind
                id = R.id.native_ad_container
                val nativeAdContainerView = ViewBindings.findChildViewById<View>(view, R.id.native_ad_container) ?: break@bind
                // The included ad containers are bound to NativeAdContainerBinding, so their child
                // views can be reached as fields later.
                val nativeAdContainer = NativeAdContainerBinding.bind(nativeAdContainerView)
                id = R.id.native_ad_container_right_btn
                val nativeAdContainerRightBtnView = ViewBindings.findChildViewById<View>(view, R.id.native_ad_container_right_btn) ?: break@bind
                val nativeAdContainerRightBtn = NativeAdContainerBinding.bind(nativeAdContainerRightBtnView)
                id = R.id.open_explorer
                val openExplorer = ViewBindings.findChildViewById<TextView>(view, R.id.open_explorer) ?: break@bind
                id = R.id.recentText
                val recentText = ViewBindings.findChildViewById<TextView>(view, R.id.recentText) ?: break@bind
                // The inflated layout's root must be a ConstraintLayout. The cast throws
                // ClassCastException otherwise.
                val root = view as ConstraintLayout
                id = R.id.rvRecents
                val rvRecents = ViewBindings.findChildViewById<RecyclerView>(view, R.id.rvRecents) ?: break@bind
                id = R.id.tvNoRecentData
                val tvNoRecentData = ViewBindings.findChildViewById<TextView>(view, R.id.tvNoRecentData) ?: break@bind
                id = R.id.viewAll
                val viewAll = ViewBindings.findChildViewById<TextView>(view, R.id.viewAll) ?: break@bind
                // The constructor's argument order must match FragmentMyDocumentBinding's
                // parameter order, which differs from the lookup order above.
                binding = FragmentMyDocumentBinding(
                    root, cardView, linearLayout4, btnScan, btnConvert, btnId, btnImport, btnSplit, btnMerge,
                    btnDownloads, btnProtect, btnRecents, openExplorer, nativeAdContainer, recentText, viewAll,
                    nativeAdContainerRightBtn, rvRecents, tvNoRecentData, emptyIcon, emptyHeading, emptySubTxt,
                    emptyFiles, allowAccessBtn
                )
                // Published only after every view lookup succeeds, so instance never points to a
                // fragment whose binding failed.
                instance = this
            } while (false)
            // For example, if btn_merge is missing, id holds R.id.btn_merge when the loop breaks,
            // and the message reports that resource name.
            if (binding == null) {
                val resourceName = view.resources.getResourceName(id)
                throw NullPointerException("Missing required view with ID: " + resourceName)
            }
        }
        // Posted on every onCreateView call, including ones that reuse the cached binding.
        postFragNameAnalytic("my_docs_fragment")
        return binding?.root
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("checkOnDestroy", "onDestroy: onDestroy MyDocumentFragment called")
        // Releasing the binding here and not in onDestroyView is what lets a re-created view reuse
        // it.
        this.binding = null
        // After this, getInstance() builds a fresh fragment on its next call.
        instance = null
    }



    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing this makes the next onResume lay out the ad slot again for the new view.
        adSetupDone = false
        Log.d("MyDocument123", "onDestroyView")
        Log.i("onDestroy", "onDestroyView: called of MyDocumentFrag")
        // Resets the recent heading's top margin to 0dp. onResume sets it again to 0, 5 or 100dp
        // depending on the ad placement.
        val ctx = context
        if (ctx != null) {
            val recentText = binding?.recentText
            if (recentText != null) {
                // A safe cast, so layout params of another type leave the margin unchanged.
                val layoutParams = recentText.layoutParams as? ViewGroup.MarginLayoutParams
                layoutParams?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, ctx.resources.displayMetrics).toInt()
                recentText.layoutParams = layoutParams
            }
        }
    }

    override fun onPause() {
        activity
        val cached = SharedCache.entries
        super.onPause()
    }

    /**
     * Runs after onCreateView, so the binding exists unless the lookup threw.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("onViewCreated123", "MyDocumentFragment")

        try {
            // Each step is wrapped so that a failure is only logged. CancellationException is
            // rethrown, so coroutine cancellation still passes through.
            binding?.allowAccessBtn?.setOnClickListener(DocumentClickListener(this, 1))
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (exception: Throwable) {
            InterstitialAdHelper.logError(exception.localizedMessage)
        }

        // Check for storage permissions and update button visibility
        try {
            // With storage access, the recent list and "view all" are shown and filled. Without
            // it, the grant button and the empty-files text are shown in their place. onResume
            // repeats this same check.
            if (checkPermissionForReadExternalStorage()) {
                binding?.let { InterstitialAdHelper.hide(it.allowAccessBtn) }
                binding?.let { InterstitialAdHelper.hide(it.emptyFiles) }
                binding?.let { InterstitialAdHelper.show(it.rvRecents) }
                binding?.let { InterstitialAdHelper.show(it.viewAll) }
                refreshRecentsWithAd()
            } else {
                // If permission is not granted, show the allowAccessBtn
                binding?.let { InterstitialAdHelper.show(it.allowAccessBtn) }
                binding?.let { InterstitialAdHelper.show(it.emptyFiles) }
                binding?.let { InterstitialAdHelper.hide(it.rvRecents) }
                binding?.let { InterstitialAdHelper.hide(it.viewAll) }
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (exception: Throwable) {
            InterstitialAdHelper.logError(exception.localizedMessage)
        }


        // Observed with viewLifecycleOwner, so the observer is removed when the view is destroyed
        // and is not added twice when the view is rebuilt.
        val onDocumentsCopied = DocumentValueAction(this, 1)
        sharedViewModel.copyToMyDocumentsFragment.observe(viewLifecycleOwner) { value ->
            onDocumentsCopied.invoke(value)
        }


        // Set click listeners for all buttons
        binding?.apply {
            // Each tool gets DocumentToolClick with its own index from 0 to 8, and viewAll takes
            // 6. setSafeClickListener is used for all but openExplorer, which uses a plain click
            // listener.
            ViewExtensions.setSafeClickListener(btnScan, DocumentToolClick(this@MyDocumentFragment, 0))
            ViewExtensions.setSafeClickListener(btnConvert, DocumentToolClick(this@MyDocumentFragment, 1))
            ViewExtensions.setSafeClickListener(btnId, DocumentToolClick(this@MyDocumentFragment, 2))
            ViewExtensions.setSafeClickListener(btnImport, DocumentToolClick(this@MyDocumentFragment, 3))
            ViewExtensions.setSafeClickListener(btnSplit, DocumentToolClick(this@MyDocumentFragment, 4))
            ViewExtensions.setSafeClickListener(btnMerge, DocumentToolClick(this@MyDocumentFragment, 5))
            ViewExtensions.setSafeClickListener(viewAll, DocumentToolClick(this@MyDocumentFragment, 6))
            ViewExtensions.setSafeClickListener(btnDownloads, DocumentToolClick(this@MyDocumentFragment, 7))
            ViewExtensions.setSafeClickListener(btnProtect, DocumentToolClick(this@MyDocumentFragment, 8))
            openExplorer.setOnClickListener(DocumentClickListener(this@MyDocumentFragment, 0))
        }
    }

    /**
     * From API 30 on, it calls StorageApiCompat.checkStorageManager() and then always returns
     * true, whatever that call finds. Below 30, either read or write permission is enough. The
     * cast of activity to MainActivity throws when detached.
     */
    fun checkPermissionForReadExternalStorage(): Boolean {
        return if (Build.VERSION.SDK_INT >= 30) {
            StorageApiCompat.checkStorageManager()
            true
        } else {
            val readPermission =
                ContextCompat.checkSelfPermission((activity as MainActivity).applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
            readPermission == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    (activity as MainActivity).applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        }
    }
    /**
     * In the home ViewPager, the tab becoming visible starts a refresh of the recent list.
     * refreshRecentsWithAd uses requireContext and favAndRecentDB, so it needs the fragment to be
     * attached.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            // Fragment became visible, refresh the recent list
            refreshRecentsWithAd()
        }
    }


    override fun onResume() {
        super.onResume()
        Log.d("MyDocument123", "onResume: 0 => "+adSetupDone)

        // Ads are laid out only when all five checks pass: neither ad-removal flag is set, native
        // home ads are enabled, a context is present and the network is reachable. Otherwise both
        // ad containers are hidden.
        if (!adSetupDone) {
            val adContext = context
            if (!AdFlagsMain.adsRemoved &&
                !AdFlagsSecondary.adsRemoved &&
                AdConfig.nativeHomeEnabled &&
                adContext != null &&
                InterstitialAdHelper.isNetworkAvailable(adContext)
            ) {
                // Both containers are hidden first, so placement values other than 0, 1 and 2
                // leave them hidden.
                binding?.let { InterstitialAdHelper.hide(it.nativeAdContainerRightBtn.root) }
                binding?.let { InterstitialAdHelper.hide(it.nativeAdContainer.root) }
                val ctx = context
                if (ctx != null) {
                    // Placement 0 means no ad and a 0dp heading margin. Placement 1 shows the top
                    // container with a 5dp margin, and placement 2 shows the right-button
                    // container with a 100dp margin. For example, at density 2.0, 100dp becomes
                    // 200px after applyDimension and toInt.
                    when (AdConfig.nativeHomePlacement) {
                        0 -> {
                            binding?.let { InterstitialAdHelper.hide(it.nativeAdContainerRightBtn.root) }
                            binding?.let { InterstitialAdHelper.hide(it.nativeAdContainer.root) }
                            val params = binding?.recentText?.layoutParams as ViewGroup.MarginLayoutParams
                            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, ctx.resources.displayMetrics).toInt()
                            binding?.recentText?.layoutParams = params
                        }
                        1 -> {
                            binding?.let { InterstitialAdHelper.hide(it.nativeAdContainerRightBtn.root) }
                            binding?.let { InterstitialAdHelper.show(it.nativeAdContainer.root) }
                            val params = binding?.recentText?.layoutParams as ViewGroup.MarginLayoutParams
                            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, ctx.resources.displayMetrics).toInt()
                            binding?.recentText?.layoutParams = params
                        }
                        2 -> {
                            binding?.let { InterstitialAdHelper.hide(it.nativeAdContainer.root) }
                            binding?.let { InterstitialAdHelper.show(it.nativeAdContainerRightBtn.root) }
                            val params = binding?.recentText?.layoutParams as ViewGroup.MarginLayoutParams
                            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, ctx.resources.displayMetrics).toInt()
                            binding?.recentText?.layoutParams = params
                        }
                    }
                }
            } else {
                binding?.let { InterstitialAdHelper.hide(it.nativeAdContainerRightBtn.root) }
                binding?.let { InterstitialAdHelper.hide(it.nativeAdContainer.root) }
            }

            Log.d("MyDocument123", "onResume: 1")

            // Checks the same conditions again and repeats the placement layout. This pass also
            // attaches, loads or shows the actual native ad in the chosen container.
            binding?.let { b ->
                Log.i("checkAds", "nativeAdContainerCall: home0")
                val adsRemoved = AdFlagsMain.adsRemoved
                val rightBtnAd = b.nativeAdContainerRightBtn
                val homeAd = b.nativeAdContainer
                val rightBtnAdRoot = rightBtnAd.root
                val homeAdRoot = homeAd.root
                val checkContext = context
                if (!adsRemoved &&
                    !AdFlagsSecondary.adsRemoved &&
                    AdConfig.nativeHomeEnabled &&
                    checkContext != null &&
                    InterstitialAdHelper.isNetworkAvailable(checkContext)
                ) {
                    val ctx = context
                    if (ctx != null) {
                        when (AdConfig.nativeHomePlacement) {
                            0 -> {
                                InterstitialAdHelper.hide(homeAdRoot)
                                InterstitialAdHelper.hide(rightBtnAdRoot)
                                val params = binding?.recentText?.layoutParams as ViewGroup.MarginLayoutParams
                                params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, ctx.resources.displayMetrics).toInt()
                                binding?.recentText?.layoutParams = params
                            }
                            1 -> {
                                InterstitialAdHelper.hide(rightBtnAdRoot)
                                InterstitialAdHelper.show(homeAdRoot)
                                val params = binding?.recentText?.layoutParams as ViewGroup.MarginLayoutParams
                                params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, ctx.resources.displayMetrics).toInt()
                                binding?.recentText?.layoutParams = params
                                // A load is already running, so only the listener is replaced to
                                // target this binding, and a loading state is shown. No second
                                // load starts.
                                if (NativeAdManager.isLoading) {
                                    NativeAdManager.onAdLoaded = null
                                    // The context must be a FragmentActivity; the cast throws
                                    // otherwise.
                                    NativeAdManager.onAdLoaded = HomeNativeAdListener(b, this, ctx as FragmentActivity, 0)
                                    homeAd.nativeContainerMain.visibility = View.VISIBLE
                                    homeAd.loadingAd.visibility = View.VISIBLE
                                    homeAd.admobNativeContainerMain.removeAllViews()
                                } else if (NativeAdManager.nativeAd == null) {
                                    NativeAdManager.onAdLoaded = null
                                    Log.i("checkAds", "nativeAdContainerCall: home1")
                                    NativeAdManager.onAdLoaded = HomeNativeAdListener(b, this, ctx as FragmentActivity, 1)
                                    homeAd.nativeContainerMain.visibility = View.VISIBLE
                                    homeAd.loadingAd.visibility = View.VISIBLE
                                    homeAd.admobNativeContainerMain.removeAllViews()
                                    Log.d("loadRecyclerAdAndSetAdapter", "loadRecyclerAdAndSetAdapter: 3")
                                    val adId = b.root.context.getString(R.string.native_home)
                                    NativeAdManager.loadAd(ctx, adId, "")
                                } else {
                                    lifecycleScope.launch(block = ShowHomeNativeAdJob(b, this, ctx as FragmentActivity, null))
                                }
                            }
                            2 -> {
                                InterstitialAdHelper.hide(homeAdRoot)
                                InterstitialAdHelper.show(rightBtnAdRoot)
                                val params = binding?.recentText?.layoutParams as ViewGroup.MarginLayoutParams
                                params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, ctx.resources.displayMetrics).toInt()
                                binding?.recentText?.layoutParams = params
                                // Same three cases as placement 1 (loading, not cached, cached),
                                // but aimed at the right-button container and listener indices 2
                                // and 3.
                                if (NativeAdManager.isLoading) {
                                    NativeAdManager.onAdLoaded = null
                                    NativeAdManager.onAdLoaded = HomeNativeAdListener(b, this, ctx as FragmentActivity, 2)
                                    rightBtnAd.nativeContainerMain.visibility = View.VISIBLE
                                    rightBtnAd.loadingAd.visibility = View.VISIBLE
                                    rightBtnAd.admobNativeContainerMain.removeAllViews()
                                } else if (NativeAdManager.nativeAd == null) {
                                    NativeAdManager.onAdLoaded = null
                                    Log.i("checkAds", "nativeAdContainerCall: home1")
                                    NativeAdManager.onAdLoaded = HomeNativeAdListener(b, this, ctx as FragmentActivity, 3)
                                    rightBtnAd.nativeContainerMain.visibility = View.VISIBLE
                                    rightBtnAd.loadingAd.visibility = View.VISIBLE
                                    rightBtnAd.admobNativeContainerMain.removeAllViews()
                                    Log.d("loadRecyclerAdAndSetAdapter", "loadRecyclerAdAndSetAdapter: 4")
                                    val adId = b.root.context.getString(R.string.native_home)
                                    NativeAdManager.loadAd(ctx, adId, "")
                                } else {
                                    lifecycleScope.launch(block = ShowRightNativeAdJob(b, this, ctx as FragmentActivity, null))
                                }
                            }
                        }
                    }
                } else {
                    Log.i("checkAds", "nativeAdContainerCall: home4")
                    InterstitialAdHelper.hide(homeAdRoot)
                    InterstitialAdHelper.hide(rightBtnAdRoot)
                    val ctx = context
                    if (ctx != null) {
                        val params = binding?.recentText?.layoutParams as ViewGroup.MarginLayoutParams
                        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, ctx.resources.displayMetrics).toInt()
                        binding?.recentText?.layoutParams = params
                    }
                }
            }
        }


        // This part runs on every resume, whether or not the ad block ran.
        postAnalytic("my_doc_display")
        Log.i("checkNavigation", "onResume: in MyDocumentFragment")
        // Reset the settingVisible flag when resuming
        SettingFragment.settingVisible = false
        HomeFragment.isResumed = true

        // Check for storage permissions and update button visibility
        try {
            if (checkPermissionForReadExternalStorage()) {
                // If permission is granted, hide the allowAccessBtn
                binding?.let { InterstitialAdHelper.hide(it.allowAccessBtn) }
                binding?.let { InterstitialAdHelper.hide(it.emptyFiles) }
                binding?.let { InterstitialAdHelper.show(it.rvRecents) }
                binding?.let { InterstitialAdHelper.show(it.viewAll) }
                refreshRecentsWithAd()
            } else {
                // If permission is not granted, show the allowAccessBtn
                binding?.let { InterstitialAdHelper.show(it.allowAccessBtn) }
                binding?.let { InterstitialAdHelper.show(it.emptyFiles) }
                binding?.let { InterstitialAdHelper.hide(it.rvRecents) }
                binding?.let { InterstitialAdHelper.hide(it.viewAll) }
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (exception: Throwable) {
            InterstitialAdHelper.logError(exception.localizedMessage)
        }
        (parentFragment as? HomeFragment)?.getBinding()?.documentActionBar?.visibility = View.VISIBLE
        (parentFragment as? HomeFragment)?.getBinding()?.secondaryActionBar?.visibility = View.GONE
    }

    /**
     * An ad is fetched for the list only when there are more than 10 recent files and the
     * placement is 1 or 2. The callback stored in onRecentAdLoaded is what continues once the ad
     * loads. Placement 0, or 10 files or fewer, rebuilds the list at once. Any other placement
     * does nothing. requireContext throws if the fragment is detached.
     */
    fun refreshRecentsWithAd() {
        if ((favAndRecentDB as FavAndRecentDbImpl).getRecentFiles().size > 10) {
            when (AdConfig.nativeHomePlacement) {
                1 -> {
                    val adId = requireContext().getString(R.string.native_home)
                    NativeAdManager.onRecentAdLoaded = RecentAdLoadedAction(this, 23)
                    Log.d("loadRecyclerAdAndSetAdapter", "loadRecyclerAdAndSetAdapter: 1")
                    // The "RecentScreen" tag sets this load apart from the home-slot loads in
                    // onResume, which pass an empty tag.
                    NativeAdManager.loadAd(
                        requireContext(),
                        adId,
                        "RecentScreen",
                    )
                }
                0 -> {
                    refreshRecentList()
                }
                2 -> {
                    val adId = requireContext().getString(R.string.native_home)
                    NativeAdManager.onRecentAdLoaded = RecentAdLoadedAction(this, 26)

                    Log.d("loadRecyclerAdAndSetAdapter", "loadRecyclerAdAndSetAdapter: 2")
                    NativeAdManager.loadAd(
                        requireContext(),
                        adId,
                        "RecentScreen",
                    )
                }
            }
        } else {
            Log.i("NativeAdViewHolder", "List size <= 10, skipping ad load")
            refreshRecentList()
        }
    }

    /**
     * Returns quietly when detached. It stores the fetched list in documentList and rebuilds the
     * adapter from scratch on each call.
     */
    fun refreshRecentList() {
        val ctx = context ?: return
        val recentsList = (favAndRecentDB as FavAndRecentDbImpl).getRecentFiles()
        documentList = recentsList
        val hasReadStoragePermission = (checkPermissionForReadExternalStorage())
        // The "no recent data" text needs an empty list and storage access together. An empty list
        // without access falls through to an empty adapter.
        if (recentsList.isEmpty() && hasReadStoragePermission) {
            binding?.let { InterstitialAdHelper.hide(it.rvRecents) }
            binding?.let { InterstitialAdHelper.show(it.tvNoRecentData) }
        } else {
            binding?.let { InterstitialAdHelper.show(it.rvRecents) }
            binding?.let { InterstitialAdHelper.hide(it.tvNoRecentData) }
            val recentItems = mutableListOf<Any>()
            // Wraps each file in RecentListItem and inserts AdListItem after every tenth one. For
            // example, 25 files give ad items after indexes 9 and 19, so 27 items in all, and
            // exactly 10 files give 11 items ending with an ad.
            recentsList.forEachIndexed { index, item ->
                recentItems.add(RecentListItem(item as RecentTable))
                // An ad entry after every tenth recent file
                if ((index + 1) % 10 == 0) {
                    recentItems.add(AdListItem)
                }
            }
            val layoutType = RecentLayoutType.LIST
            // The context must be a FragmentActivity, or this cast throws.
            val activityContext = ctx as FragmentActivity
            val clickListener = RecentOpenAction(3, this, activityContext)
            // The menu callback gets the raw recentsList, without ad entries, so list positions
            // and file indexes can differ once ads are inserted.
            val onRecentItemMenuClick = RecentMenuAction(14, recentsList, this)
            val recentsAdapter = RecentsAdapter(activityContext, layoutType, recentItems, clickListener, onRecentItemMenuClick)
            // A new layout manager and adapter are set on each refresh instead of the old adapter
            // being updated.
            binding?.let { it.rvRecents.setLayoutManager(LinearLayoutManager(ctx)) }
            binding?.let { it.rvRecents.setAdapter(recentsAdapter) }
            // Disable nested scrolling
            binding?.let { it.rvRecents.setNestedScrollingEnabled(false) }
        }
    }
}
