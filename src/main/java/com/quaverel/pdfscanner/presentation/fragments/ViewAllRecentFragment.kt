/*
 * Shows the stored recent files in a RecyclerView, inserting an ad separator after every tenth
 * file, and places a native ad slot according to AdConfig.recentScreenAd. onCreateView builds the
 * binding once and keeps it until onDestroy, so a view coming back from the back stack reuses the
 * same hierarchy. onViewCreated and onResume check storage access, switch between the allow-access
 * button and the list, and call loadNativeAd. loadNativeAd either rebuilds the list at once
 * through populateRecentList or sets a NativeAdManager callback that rebuilds it. That callback
 * slot is shared, so recentAdCallback records the one this screen set and onDestroyView clears
 * only that one.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.activity.result.launch
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.google.android.material.button.MaterialButton
import com.quaverel.pdfscanner.presentation.activity.MainActivity

import java.io.File
import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.AdSeparatorItem
import unnamed.BaseFragment
import unnamed.FavAndRecentDb
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FileOptionsBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentViewAllRecentBinding
import unnamed.ListItemDefaults
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import unnamed.NativeAdManager
import unnamed.StorageAccessContract
import unnamed.RecentFileItem
import unnamed.RecentFilesAdapter
import unnamed.RecentViewModel
import unnamed.applySpecialTypeIntToPixel
import unnamed.hide
import unnamed.isInternetOn
import unnamed.show
import unnamed.toast

class ViewAllRecentFragment : BaseFragment() {

    /**
     * Kept across onDestroyView and cleared only in onDestroy, which is why every access goes
     * through safe calls.
     */
    var viewBinding: FragmentViewAllRecentBinding? = null

    /**
     * Filled by injection; every list path reads it, so it must be set before onViewCreated runs
     * or the lateinit access throws.
     */
    @Inject
    lateinit var favAndRecentDB: FavAndRecentDb

    /**
     * Scoped to the activity, so it is shared with that activity's other fragments; here only
     * recentAccessedFiles is used, and only as a trigger.
     */
    val viewModel: RecentViewModel by activityViewModels()

    /** The callback this screen last put in the recent lists' shared ad slot. */
    private var recentAdCallback: (() -> Unit)? = null

    /**
     * Registered in a field initializer, so registration happens before the fragment is created,
     * as the Activity Result API requires. The result is ignored; onResume checks access again
     * instead.
     */
    val permissionLauncher = registerForActivityResult(StorageAccessContract()) {
    }

    /**
     * On API 30 and above this returns true. Below that it returns false only when read and write
     * are both denied, so either permission on its own counts as access.
     */
    fun checkPermissionForReadExternalStorage(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
            return true
        }
        if (ContextCompat.checkSelfPermission((activity as MainActivity).applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission((activity as MainActivity).applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only on the first call; later calls return the same root, so margins changed
        // earlier persist until onDestroyView resets them.
        if (viewBinding == null) {
            val view = inflater.inflate(R.layout.fragment_view_all_recent, null, false)
            // Every required view is looked up; the id of the first missing one is reported
            var missingId = R.id.allowAccessBtn
            // The bind label lets any failed lookup leave the whole block with null, which the
            // elvis below turns into an exception naming the resource held in missingId.
            viewBinding = run bind@{
                val allowAccessBtn = ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@bind null
                missingId = R.id.backBtn
                ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
                missingId = R.id.btnNext
                ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
                missingId = R.id.emptyFiles
                val emptyFiles = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
                missingId = R.id.emptyHeading
                val emptyHeading = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
                missingId = R.id.emptyIcon
                val emptyIcon = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
                missingId = R.id.heading
                ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
                missingId = R.id.listAndGrid
                ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
                missingId = R.id.midView
                val midView = ViewBindings.findChildViewById<ConstraintLayout>(view, missingId) ?: return@bind null
                missingId = R.id.native_ad_container
                val nativeAdContainerView = ViewBindings.findChildViewById<View>(view, missingId) ?: return@bind null
                // Both ad containers are bound as NativeAdBinding, so each id must point to a
                // layout matching that binding.
                val nativeAdContainer = NativeAdBinding.bind(nativeAdContainerView)
                missingId = R.id.native_ad_container_right_btn
                val nativeAdContainerRightBtnView = ViewBindings.findChildViewById<View>(view, missingId) ?: return@bind null
                val nativeAdContainerRightBtn = NativeAdBinding.bind(nativeAdContainerRightBtnView)
                missingId = R.id.newFolderClick
                ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
                missingId = R.id.rvRecents
                val rvRecents = ViewBindings.findChildViewById<RecyclerView>(view, missingId) ?: return@bind null
                missingId = R.id.searchIcon
                ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
                missingId = R.id.selectAll
                ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
                missingId = R.id.settingIcon
                ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
                missingId = R.id.sorting
                ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
                missingId = R.id.topView
                ViewBindings.findChildViewById<ConstraintLayout>(view, missingId) ?: return@bind null
                missingId = R.id.tv_file_count
                val tvFileCount = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
                missingId = R.id.tvNoRecentData
                val tvNoRecentData = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
                // The binding itself is built from the root here; the lookups above only confirm
                // the ids exist. The cast needs the root to be a ConstraintLayout.
                FragmentViewAllRecentBinding.bind(view as ConstraintLayout)
            } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
        return viewBinding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("checkNavFlow","onViewCreated: ViewAllRecentFragment ")

        val context = this.context
        // The ad slot is arranged only when no other ad is showing, nothing is purchased, ads are
        // enabled, and there is internet; otherwise both containers are hidden and the margin is
        // reset to 0.
        if (!AdFlagsMain.isAnyAdsShowing && !AdFlagsSecondary.isPurchasedFrom && AdConfig.allAds && context != null && context.isInternetOn()) {
            viewBinding?.nativeAdContainer?.root?.hide()
            viewBinding?.nativeAdContainerRightBtn?.root?.hide()
            this.context?.let { adContext ->
                when (AdConfig.recentScreenAd) {
                    0 -> {
                        resetAdLayout()
                    }
                    1 -> {
                        viewBinding?.nativeAdContainer?.root?.hide()
                        viewBinding?.nativeAdContainerRightBtn?.root?.show()
                        // The cast fails if the binding is null or midView's layout params are not
                        // MarginLayoutParams.
                        val rv = viewBinding?.midView?.layoutParams as ViewGroup.MarginLayoutParams
                        rv.topMargin = adContext.applySpecialTypeIntToPixel(margin = 5f).toInt()
                        viewBinding?.midView?.layoutParams = rv
                    }

                    2 -> {
                        viewBinding?.nativeAdContainerRightBtn?.root?.hide()
                        viewBinding?.nativeAdContainer?.root?.show()
                        val rv = viewBinding?.midView?.layoutParams as ViewGroup.MarginLayoutParams
                        rv.topMargin = adContext.applySpecialTypeIntToPixel(margin = 100f).toInt()
                        viewBinding?.midView?.layoutParams = rv
                    }
                }
            }
        } else {
            resetAdLayout()
        }
        viewBinding?.tvFileCount?.text = "All Files"
        try {
            viewBinding?.allowAccessBtn?.setOnClickListener {
                permissionLauncher.launch()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            toast(e.localizedMessage)
        }
        //permission work
        try {
            // With access, loadNativeAd fills the list; without it, the list is hidden and not
            // filled from here.
            if (checkPermissionForReadExternalStorage()) {
                viewBinding?.allowAccessBtn?.hide()
                viewBinding?.emptyHeading?.hide()
                viewBinding?.rvRecents?.show()
                loadNativeAd()
            } else {
                viewBinding?.allowAccessBtn?.show()
                viewBinding?.emptyHeading?.show()
                viewBinding?.rvRecents?.hide()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            toast(e.localizedMessage)
        }
        // The emitted value is ignored; each emission rereads favAndRecentDB through
        // populateRecentList.
        viewModel.recentAccessedFiles.observe(viewLifecycleOwner) {
            populateRecentList()
        }

        Log.i("device_checker", "onViewCreated: ")

        viewLifecycleOwner.lifecycleScope.launch {
            // The current paths are read before switching threads, the refresh runs on IO with
            // that set, and loadNativeAd then rebuilds the list from the refreshed data. The scope
            // belongs to the view, so the work is cancelled when the view is destroyed.
            val paths = favAndRecentDB.getRecent().map { file -> file.path }.toSet()

            withContext(Dispatchers.IO) {
                favAndRecentDB.refreshRecentFiles(requireContext(), paths)
            }
            loadNativeAd()
        }
    }

    /**
     * Reads the entries afresh on each call and replaces both the adapter and the layout manager.
     * The two branches build the same list, but only the access branch calls updateEmptyState.
     */
    fun populateRecentList(){
        val hasPermission = checkPermissionForReadExternalStorage()
        if (hasPermission){
            context?.let { context ->
                val recentItems = favAndRecentDB.getRecent()
                // With access, an empty store shows tvNoRecentData in place of the RecyclerView.
                if (recentItems.isEmpty() && checkPermissionForReadExternalStorage()) {
                    viewBinding?.rvRecents?.hide()
                    viewBinding?.tvNoRecentData?.show()
                } else {
                    viewBinding?.rvRecents?.show()
                    viewBinding?.tvNoRecentData?.hide()
                    val groupedItems = mutableListOf<Any>()

                    // For example, 25 files give files 1–10, a separator, files 11–20, a
                    // separator, then files 21–25, for 27 items. Exactly 10 files end with a
                    // trailing separator.
                    recentItems.forEachIndexed { index, recentItem ->
                        groupedItems.add(RecentFileItem(recentItem))
                        // Insert an ad item after every 10 files
                        if ((index + 1) % 10 == 0) {
                            groupedItems.add(AdSeparatorItem)
                        }
                    }

                    // The fragment's context must be a FragmentActivity, or this cast throws.
                    val activityContext = context as FragmentActivity
                    // The first callback does nothing. The second finds the clicked file by path
                    // and opens the options sheet; if no entry matches, it passes an empty path
                    // and date.
                    val recentFilesAdapter = RecentFilesAdapter(
                        activityContext,
                        ListItemDefaults.RECENT,
                        groupedItems,
                        { _, _ -> },
                        { file ->
                            val existingEntry = recentItems.firstOrNull { it.path == file.filePath }
                            showFileOptionsDialog(requireContext() as FragmentActivity, existingEntry?.path.orEmpty(), existingEntry?.date.orEmpty())
                        }
                    )

                    viewBinding?.rvRecents?.apply {
                        layoutManager = LinearLayoutManager(context)
                        adapter = recentFilesAdapter
                        isNestedScrollingEnabled = false
                    }
                    // This branch runs only when recentItems is non-empty, so false is passed,
                    // which hides the empty icon and text.
                    if (recentItems.isEmpty()) {
                        updateEmptyState(true)
                    } else {
                        updateEmptyState(false)
                    }
                }
            }
        }else{
            context?.let { context ->
                val recentItems = favAndRecentDB.getRecent()
                // Here access was just found missing, so this condition is false and the else
                // branch runs even with zero entries, setting an empty adapter.
                if (recentItems.isEmpty() && checkPermissionForReadExternalStorage()) {
                    viewBinding?.rvRecents?.hide()
                    viewBinding?.tvNoRecentData?.show()
                } else {
                    viewBinding?.rvRecents?.show()
                    viewBinding?.tvNoRecentData?.hide()
                    val groupedItems = mutableListOf<Any>()

                    recentItems.forEachIndexed { index, recentItem ->
                        groupedItems.add(RecentFileItem(recentItem))
                        // Insert an ad item after every 10 files
                        if ((index + 1) % 10 == 0) {
                            groupedItems.add(AdSeparatorItem)
                        }
                    }

                    val activityContext = context as FragmentActivity
                    val recentFilesAdapterN = RecentFilesAdapter(
                        activityContext,
                        ListItemDefaults.RECENT,
                        groupedItems,
                        { _, _ -> },
                        { file ->
                            val existingEntry = recentItems.firstOrNull { it.path == file.filePath }
                            showFileOptionsDialog(requireContext() as FragmentActivity, existingEntry?.path.orEmpty(), existingEntry?.date.orEmpty())
                        }
                    )

                    viewBinding?.rvRecents?.apply {
                        layoutManager = LinearLayoutManager(context)
                        adapter = recentFilesAdapterN
                        isNestedScrollingEnabled = false
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i("back_press_checker","inside MyDocumentFragment onResume")
        // Registered on every resume, so this screen's back handler takes over when it returns to
        // the foreground.
        configureBackPress {
            findNavController().navigateUp()
        }
        try {
            // Repeats the check from onViewCreated so that access granted while away is picked up
            // on return; with access, this is a further call to loadNativeAd after the ones from
            // onViewCreated.
            if (checkPermissionForReadExternalStorage()){
                viewBinding?.allowAccessBtn?.hide()
                viewBinding?.emptyHeading?.hide()
                viewBinding?.rvRecents?.show()
                loadNativeAd()
            }else{
                viewBinding?.allowAccessBtn?.show()
                viewBinding?.emptyHeading?.show()
                viewBinding?.rvRecents?.hide()
            }
        }catch (e: CancellationException){
            throw e
        }catch (e: Throwable){
            toast(e.localizedMessage)
        }

    }

    override fun onPause() {
        activity
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The recent lists' shared ad callback is dropped with this view unless another list has
        // set its own since; onViewCreated and onResume set it again.
        if (NativeAdManager.onNativeAdLoaded === recentAdCallback) NativeAdManager.onNativeAdLoaded = null
        Log.i("onDestroy","onDestroyView: called of MyDocumentFrag")
        // The retained view is reused by onCreateView, so the margin goes back to 0 here and
        // onViewCreated applies the mode's margin again.
        context?.let { context ->
            val layoutParams = viewBinding?.midView?.layoutParams as ViewGroup.MarginLayoutParams // Get existing LayoutParams
            layoutParams.topMargin = context.applySpecialTypeIntToPixel(margin = 0f).toInt() // Set topMargin programmatically
            viewBinding?.midView?.layoutParams = layoutParams // Apply the updated LayoutParams
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("checkOnDestroy", "onDestroy: onDestroy MyDocumentFragment called")
        // Cleared only here, so the view hierarchy survives from onDestroyView until the fragment
        // is destroyed.
        viewBinding = null
    }

    /**
     * Does nothing without access, so the empty views keep whatever state they had.
     */
    fun updateEmptyState(isEmpty: Boolean) {
        if (checkPermissionForReadExternalStorage()) {
            if (isEmpty) {
                viewBinding?.emptyIcon?.setImageResource(R.drawable.emptyfolder)
                viewBinding?.emptyFiles?.text = getString(R.string.nopdffilefound)
            }
            viewBinding?.emptyFiles?.isVisible = isEmpty
            viewBinding?.emptyIcon?.isVisible = isEmpty
        }

    }

    fun loadNativeAd() {
        val recentItems = favAndRecentDB.getRecent()
        val listSize = recentItems.size

        // Ads are requested only with more than 10 entries: 11 entries request one, 10 do not,
        // even though a separator still follows the tenth file.
        if (listSize > 10) {
            // In modes 1 and 2 the list is rebuilt by the callback rather than here; mode 0
            // rebuilds it at once, and any other value rebuilds nothing from this method.
            when (AdConfig.recentScreenAd) {
                1 -> {
                    val adUnit: String = getString(R.string.native_home)
                    // Assigning the callback replaces whatever callback was set before, so only
                    // the latest request repopulates this list. onDestroyView drops it.
                    NativeAdManager.onNativeAdLoaded = {
                        populateRecentList()
                    }
                    recentAdCallback = NativeAdManager.onNativeAdLoaded
                    // The ad unit comes from the native_home string, and "RecentScreen" is passed
                    // as the placement label.
                    NativeAdManager.loadNativeAd(requireContext(), adUnit, "RecentScreen")
                }
                0 -> {
                    populateRecentList()
                }
                2 -> {
                    // Same request as mode 1; the two modes differ only in the layout set up in
                    // onViewCreated.
                    val adUnit: String = getString(R.string.native_home)
                    NativeAdManager.onNativeAdLoaded = {
                        populateRecentList()
                    }
                    recentAdCallback = NativeAdManager.onNativeAdLoaded
                    NativeAdManager.loadNativeAd(requireContext(), adUnit, "RecentScreen")
                }
            }
        } else {
            Log.i("NativeAdViewHolder", "List size <= 10, skipping ad load")
            populateRecentList()
        }
    }

    /**
     * Used when ads are off or the mode is 0; hides both containers and puts midView's top margin
     * back to 0.
     */
    fun resetAdLayout() {
        viewBinding?.nativeAdContainerRightBtn?.root?.hide()
        viewBinding?.nativeAdContainer?.root?.hide()
        // Without a context only the visibility changes; the margin is left unchanged.
        val context = this.context
        if (context != null) {
            // Set topMargin programmatically
            val layoutParams = viewBinding?.midView?.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = (context.applySpecialTypeIntToPixel(margin = 0f)).toInt() // Set topMargin dynamically
            viewBinding?.midView?.layoutParams = layoutParams
        }
    }

    /**
     * Builds a new bottom sheet on each call. subtitle goes into the fileSize view, and the
     * callers here pass the entry's date.
     */
    fun showFileOptionsDialog(
        context: FragmentActivity,
        filePath: String,
        subtitle: String
    ) {
        // The sheet is themed with BottomSheetDialogStyle and inflated from the given activity's
        // context.
        val bottomSheetDialog1 =
            BottomSheetDialog(context, R.style.BottomSheetDialogStyle)
        val binding = FileOptionsBinding.inflate(LayoutInflater.from(context))

        bottomSheetDialog1.setContentView(binding.root)
        // Get the file name from the file path
        val fileName = File(filePath).name
        // Set the file name in the title
        binding.fileName.text = fileName

        binding.fileSize.text = subtitle

        //Share Option
        binding.share.setOnClickListener {
            bottomSheetDialog1.dismiss()
        }
        //Delete Option
        binding.delete.setOnClickListener {
            bottomSheetDialog1.dismiss()
        }

        binding.rename.setOnClickListener {
            bottomSheetDialog1.dismiss()
        }
        bottomSheetDialog1.show()
    }
}
