/*
 * Lets the user choose one of eleven image filters for each scanned page and preview the result.
 * On creation it copies ScanState.pages into pageModels, then on a background coroutine loads the
 * current page's bitmap, builds 100-pixel-high thumbnails into the shared filterModels list, and
 * shows the result of the selected filter. The arrow buttons move between pages and store each
 * page's choice before leaving it. Every page load and filter run holds loadLock, so they never
 * overlap on the shared bitmaps. Done writes the filterPosition values back to ScanState.pages,
 * optionally with one filter for all pages, and pops this screen.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.model.FilterModel
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.zoomableImageView.ZoomAbleImageView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.BackPressHandler
import unnamed.BaseFragment
import unnamed.BitmapRotator
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentFilterNewBinding
import unnamed.ScanState
import unnamed.FilterThumbAdapter
import unnamed.WindowUtils
import unnamed.setOnSafeClickListener
import androidx.viewbinding.ViewBindings
import android.app.ProgressDialog

/**
 * Handles the back press through goBack, which onResume registers with configureBackPress each
 * time the fragment resumes.
 */
class FilterFragment : BaseFragment(), BackPressHandler {

    /**
     * Kept until onDestroy instead of onDestroyView, so onCreateView can return the same root when
     * the user navigates back to this fragment.
     */
    private var binding: FragmentFilterNewBinding? = null
    /**
     * Thumbnail adapter built over the companion filterModels list; tapping an entry stores its
     * index in selectedFilter and reruns applyFilter.
     */
    private var taskHolder: FilterThumbAdapter? = null
    /**
     * Current page decoded from its crop file (or original file), copied to a mutable ARGB_8888
     * bitmap and rotated by the page's rotationDegree; the input of every filter.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Full-size result of selectedFilter for the current page; stays null for filter 0, which
     * shows sourceBitmap itself.
     */
    private var filterBitmap: Bitmap? = null
    private var initialPosition = 0
    /**
     * Index from 0 to 10 that picks a branch in applyFilter and the matching entry in
     * filterModels.
     */
    private var selectedFilter = 0
    /**
     * Index into pageModels of the page on screen; the arrows keep it within 0 until
     * pageModels.size.
     */
    private var currentPosition = 0
    /**
     * Only the first load is stored here, so onDestroyView can cancel it.
     */
    private var initJob: Job? = null
    /**
     * Working copies of ScanState.pages, edited while this screen is open and written back by
     * saveFilterImages.
     */
    private val pageModels = ArrayList<WholeProjectModel>()

    // Page loads and filter runs share the bitmaps and the thumbnail list, so they run one at a time
    private val loadLock = Mutex()

    // Filter applied to every page when "apply to all" is on; -1 when off
    private var pendingFilterPosition = -1

    private var filterName: String = "Original"

    /**
     * Runs only while MainActivity.isInitialized is set. The flag is cleared and then set again
     * only when the fragment is attached to a MainActivity. The back stack is popped only while
     * filterFragment is the current destination, so a repeated press cannot pop the screen below
     * it.
     */
    override fun goBack() {
        if (MainActivity.isInitialized) {
            MainActivity.isInitialized = false
            (activity as MainActivity?)?.let {
                MainActivity.isInitialized = true
            }
            val currentEntry = findNavController().currentBackStackEntry
            if (currentEntry != null && currentEntry.destination.id == R.id.filterFragment) {
                findNavController().popBackStack()
            }
        }
    }

    /**
     * Builds the view only on the first call; later calls reuse the kept binding and only repeat
     * the analytics post.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i("back_press_checker","inside FilterFragment onCreateView")
        return if (binding == null) {
            // Inflated without a parent and then bound by hand. Each required child is looked up
            // by id, and a missing one throws a NullPointerException that names the resource.
            val layout = layoutInflater.inflate(R.layout.fragment_filter_new, null, false)
            fun missingView(id: Int): NullPointerException =
                NullPointerException("Missing required view with ID: ".plus(layout.resources.getResourceName(id)))
            val switchCompat = ViewBindings.findChildViewById<SwitchCompat>(layout, R.id.applyToAllImages)
                ?: throw missingView(R.id.applyToAllImages)
            val imageView = ViewBindings.findChildViewById<ImageView>(layout, R.id.backBtn)
                ?: throw missingView(R.id.backBtn)
            val textView = ViewBindings.findChildViewById<TextView>(layout, R.id.countingTxtView)
                ?: throw missingView(R.id.countingTxtView)
            val textView2 = ViewBindings.findChildViewById<TextView>(layout, R.id.doneBtn)
                ?: throw missingView(R.id.doneBtn)
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(layout, R.id.filterRecyclerView)
                ?: throw missingView(R.id.filterRecyclerView)
            val textView3 = ViewBindings.findChildViewById<TextView>(layout, R.id.heading)
                ?: throw missingView(R.id.heading)
            val zoomableImageView = ViewBindings.findChildViewById<ZoomAbleImageView>(layout, R.id.imageView)
                ?: throw missingView(R.id.imageView)
            val imageView2 = ViewBindings.findChildViewById<ImageView>(layout, R.id.leftMove)
                ?: throw missingView(R.id.leftMove)
            val imageView3 = ViewBindings.findChildViewById<ImageView>(layout, R.id.rightMove)
                ?: throw missingView(R.id.rightMove)
            val view = ViewBindings.findChildViewById<View>(layout, R.id.view)
                ?: throw missingView(R.id.view)
            this.binding = FragmentFilterNewBinding(layout as ConstraintLayout, switchCompat, imageView, textView, textView2, recyclerView, textView3, zoomableImageView, imageView2, imageView3, view)
            recyclerView.visibility = View.VISIBLE
            // The callback runs on the main thread and sets selectedFilter right away. The filter
            // itself runs on IO under loadLock, so it waits for any page load still in progress.
            taskHolder = FilterThumbAdapter(filterModels) { selectedFilter = it; CoroutineScope(Dispatchers.IO).launch { loadLock.withLock { applyFilter(this@FilterFragment) } } }
            recyclerView.adapter = taskHolder
            this.binding?.heading?.text = getString(R.string.filter)
            // The page to open comes from the "position" argument and defaults to 0 when the
            // argument is absent.
            val position = this.arguments?.getInt("position", 0)
            if (position != null) {
                this.currentPosition = position
                this.initialPosition = position
            }
            val activity = this.activity
            if (activity != null && activity is MainActivity) {
                // The loading dialog cannot be cancelled and stays up until initDialogCoroutine
                // dismisses it. A failure in show() is ignored, so the load still starts.
                val dialog = ProgressDialog(activity, 1)
                val window = dialog.window
                if (window != null) {
                    WindowUtils.configureWindow(window, 0)
                }
                dialog.setCancelable(false)
                try {
                    dialog.show()
                } catch (_: Exception) {
                }
                this.initJob = CoroutineScope(Dispatchers.IO).launch {
                    loadLock.withLock { initDialogCoroutine(this@FilterFragment, dialog) }
                }
            }
            // Click handlers are set once, together with the binding, because the reused view
            // keeps them.
            this.binding?.let { it.leftMove.setOnSafeClickListener { leftMoveListener(this) } }
            this.binding?.let { it.rightMove.setOnSafeClickListener { rightMoveListener(this) } }
            this.binding?.let { it.applyToAllImages.setOnCheckedChangeListener { _, isChecked -> applyToAllImageListener(this, isChecked) } }
            this.binding?.let { it.doneBtn.setOnSafeClickListener { doneBtnListener(this) } }
            this.binding?.let { it.backBtn.setOnSafeClickListener { goBack() } }
            postFragNameAnalytic("filter_fragment")
            this.binding?.root
        } else {
            postFragNameAnalytic("filter_fragment")
            this.binding?.root
        }
    }

    /**
     * Recycles the page bitmaps and every thumbnail, then drops the binding. Because filterModels
     * lives in the companion object, its emptied bitmaps remain in the list until the next
     * makeFilterList replaces them.
     */
    override fun onDestroy() {
        this.sourceBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        this.filterBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        for (filterModel in filterModels) {
            filterModel.bitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        }
        this.binding = null
        super.onDestroy()
    }

    /**
     * Cancels only the initial load. Loads started by openPage or by a thumbnail tap are not
     * tracked, so they can still finish after the view is gone; binding checks inside them guard
     * the UI updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val job = this.initJob
        if (job != null && job.isActive) {
            this.initJob?.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        this.configureBackPress { goBack() }
    }

    /**
     * Saves the on-screen choice into the current page copy. It is called before leaving a page
     * and before saving, and it ignores an out-of-range index.
     */
    private fun updateFilterPosition() {
        if (this.currentPosition < this.pageModels.size && this.currentPosition >= 0) {
            this.pageModels[this.currentPosition].filterPosition = this.selectedFilter
        }
    }

    companion object {

        // Thumbnails of every filter for the current page
        private val filterModels = ArrayList<FilterModel>()

        /**
         * Runs on the main thread because it may hide the "apply to all" switch; with zero or one
         * page the switch is made invisible but keeps its space in the layout.
         */
        private fun copyPageModels(filterFragment: FilterFragment) {
            filterFragment.pageModels.clear()
            val folderItems = ScanState.pages
            if (folderItems.size <= 1) {
                filterFragment.binding?.applyToAllImages?.visibility = View.INVISIBLE
            }
            for (item in folderItems) {
                val wholeProjectModel = item
                // Each page is rebuilt as a new WholeProjectModel with the same field values.
                // Setting filterPosition on the copy therefore leaves ScanState.pages unchanged
                // until Done is pressed.
                filterFragment.pageModels.add(
                    WholeProjectModel(
                        wholeProjectModel.filePath,
                        wholeProjectModel.cropFilePath,
                        wholeProjectModel.filterFilePath,
                        wholeProjectModel.rotationDegree,
                        wholeProjectModel.hFlip,
                        wholeProjectModel.vFlip,
                        wholeProjectModel.filterPosition,
                        wholeProjectModel.pointFs,
                        wholeProjectModel.brightness,
                        wholeProjectModel.Contrast,
                        wholeProjectModel.Details,
                        wholeProjectModel.text,
                        wholeProjectModel.textStructure,
                        wholeProjectModel.gravity,
                        wholeProjectModel.color,
                        wholeProjectModel.stickerTextView,
                        wholeProjectModel.stickerImageView,
                        wholeProjectModel.isDate,
                        wholeProjectModel.screenShotPath,
                        wholeProjectModel.currentPosForSticker,
                        wholeProjectModel.freeStyleImgPath,
                        wholeProjectModel.xRatio,
                        wholeProjectModel.yRatio,
                        wholeProjectModel.reqWidth,
                        wholeProjectModel.reqHeight,
                        wholeProjectModel.isCorrected
                    )
                )
            }
        }

        /**
         * Order matters: the pages must be copied before the stored filter can be read, the source
         * must be loaded before thumbnails and filtering, and the UI counters are updated only
         * after pageModels is filled.
         */
        private suspend fun initDialogCoroutine(filterFragment: FilterFragment, loadingDialog: ProgressDialog) {
            withContext(Dispatchers.Main) {
                copyPageModels(filterFragment)
            }
            if (filterFragment.currentPosition >= 0 && filterFragment.currentPosition < filterFragment.pageModels.size) {
                // Starts with the filter previously saved for this page, so reopening the screen
                // shows the page as it was last filtered.
                filterFragment.selectedFilter = filterFragment.pageModels[filterFragment.currentPosition].filterPosition
            }
            loadSourceBitmap(filterFragment)
            filterFragment.sourceBitmap?.let { makeFilterList(filterFragment, it) }
            applyFilter(filterFragment)
            withContext(Dispatchers.Main) {
                filterFragment.binding?.let { dataBinding ->
                    dataBinding.countingTxtView.text = (filterFragment.currentPosition + 1).toString()
                    dataBinding.leftMove.isEnabled = (filterFragment.currentPosition != 0)
                    dataBinding.rightMove.isEnabled = filterFragment.currentPosition < filterFragment.pageModels.size - 1
                }
                try {
                    loadingDialog.dismiss()
                } catch (_: Exception) {
                }
            }
        }

        private fun leftMoveListener(filterFragment: FilterFragment) {
            // Leaves when already at the first page. Otherwise the current choice is stored before
            // the index moves back by one.
            if (filterFragment.currentPosition <= 0 || filterFragment.currentPosition > filterFragment.pageModels.size) return
            filterFragment.updateFilterPosition()
            filterFragment.currentPosition--
            openPage(filterFragment)
        }

        private fun rightMoveListener(filterFragment: FilterFragment) {
            // Example: with 3 pages at position 2, 2 + 1 >= 3, so nothing happens on the last
            // page.
            if (filterFragment.currentPosition < 0 || filterFragment.currentPosition + 1 >= filterFragment.pageModels.size) return
            filterFragment.updateFilterPosition()
            filterFragment.currentPosition++
            openPage(filterFragment)
        }

        private fun openPage(filterFragment: FilterFragment) {
            // Loads the new page's stored filter before the background load, so applyFilter shows
            // that filter rather than the one from the previous page.
            filterFragment.selectedFilter = filterFragment.pageModels[filterFragment.currentPosition].filterPosition
            filterFragment.binding?.let { dataBinding ->
                dataBinding.applyToAllImages.isChecked = false
                dataBinding.countingTxtView.text = (filterFragment.currentPosition + 1).toString()
                dataBinding.leftMove.isEnabled = (filterFragment.currentPosition != 0)
                dataBinding.rightMove.isEnabled = filterFragment.currentPosition < filterFragment.pageModels.size - 1
            }
            // Loading runs in a new scope that is not stored in initJob, so onDestroyView does not
            // cancel it. Quick page changes load one after another, the last one for the page shown.
            CoroutineScope(Dispatchers.IO).launch {
                filterFragment.loadLock.withLock {
                    loadSourceBitmap(filterFragment)
                    filterFragment.sourceBitmap?.let { makeFilterList(filterFragment, it) }
                    applyFilter(filterFragment)
                }
            }
        }

        /**
         * Leaves sourceBitmap unchanged when the fragment is detached or the index is out of
         * range. Any exception during decoding or rotation is swallowed, and callers check
         * sourceBitmap for null.
         */
        private suspend fun loadSourceBitmap(filterFragment: FilterFragment) {
            try {
                if (filterFragment.activity == null) return
                if (filterFragment.currentPosition >= filterFragment.pageModels.size || filterFragment.currentPosition < 0) return
                val context = filterFragment.requireContext()
                val currentItem = filterFragment.pageModels[filterFragment.currentPosition]
                // An empty cropFilePath means the page was not cropped, so the original file is
                // used.
                val path = when {
                    currentItem.cropFilePath.isEmpty() -> currentItem.filePath
                    else -> currentItem.cropFilePath
                }
                val file = File(path)
                filterFragment.sourceBitmap = Documentfunction.makeBitmaps(context, file)
                val bitmap = filterFragment.sourceBitmap
                filterFragment.sourceBitmap = when {
                    bitmap != null -> {
                        val item = filterFragment.pageModels[filterFragment.currentPosition]
                        val imagePath = when {
                            item.cropFilePath.isEmpty() -> item.filePath
                            else -> item.cropFilePath
                        }

                        // Documentfunction.rotateImg gets a mutable ARGB_8888 copy together with
                        // the file path. Its result becomes the new sourceBitmap.
                        val copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                        Documentfunction.rotateImg(imagePath, copiedBitmap)
                    }
                    else -> null
                }
                filterFragment.sourceBitmap?.let {
                    // Rotates against the stored angle. For example, a page with rotationDegree 90
                    // is turned by -90.
                    filterFragment.sourceBitmap = BitmapRotator.rotate(it, -filterFragment.pageModels[filterFragment.currentPosition].rotationDegree)
                }
            } catch (_: Exception) {
            }
        }

        /**
         * With apply-to-all and a pending filter, every page gets that filter. Then all
         * filterPosition values are written back to ScanState.pages by index.
         */
        private suspend fun saveFilterImages(filterFragment: FilterFragment, dialogModel: DialogeModel, isApplyToAll: Boolean) {
            // Does nothing when no pages were copied.
            if (filterFragment.pageModels.isEmpty()) return
            if (isApplyToAll) {
                // pendingFilterPosition was captured when the switch was turned on. A different
                // thumbnail chosen later does not change it unless the switch is toggled again.
                for (wholeProjectModel in filterFragment.pageModels) {
                    if (filterFragment.pendingFilterPosition != -1) {
                        wholeProjectModel.filterPosition = filterFragment.pendingFilterPosition
                    }
                }
            }
            if (filterFragment.pageModels.isNotEmpty() && filterFragment.currentPosition >= 0 && filterFragment.currentPosition < filterFragment.pageModels.size && filterFragment.currentPosition < ScanState.pages.size) {
                Log.i("FILTERSTAG", "saveFilterImages: " + filterFragment.pageModels.size)
                val size = ScanState.pages.size
                // The loop runs over ScanState.pages by index. It reads pageModels at the same
                // index, which relies on copyPageModels having built one copy per page.
                for (i in 0 until size) {
                    ScanState.pages[i].filterPosition = filterFragment.pageModels[i].filterPosition
                }
            }
            // Dismissing the dialog and popping the screen need the main thread. The pop checks
            // the destination first, so it only closes this screen.
            withContext(Dispatchers.Main) {
                try {
                    dialogModel.dialog?.dismiss()
                } catch (_: Exception) {
                }
                if (filterFragment.activity != null) {
                    val navController = filterFragment.findNavController()
                    if (navController.currentBackStackEntry?.destination?.id == R.id.filterFragment) {
                        navController.popBackStack()
                    }
                }
            }
        }

        /**
         * Skips a null bitmap. Otherwise Glide loads the bitmap into the zoomable view; only
         * ExceptionInInitializerError is caught here.
         */
        private fun showImage(filterFragment: FilterFragment, bitmap: Bitmap?) {
            if (bitmap != null) {
                try {
                    filterFragment.binding?.imageView?.let {
                        Glide.with(filterFragment.requireContext()).load(bitmap).into(it)
                    }
                } catch (_: ExceptionInInitializerError) {
                }
            }
        }

        /**
         * Stores the filter shown when the switch is turned on, or -1 when it is turned off.
         */
        private fun applyToAllImageListener(filterFragment: FilterFragment, isChecked: Boolean) {
            filterFragment.pendingFilterPosition = if (isChecked) filterFragment.selectedFilter else -1
        }

        private suspend fun makeFilterList(filterFragment: FilterFragment, bitmap: Bitmap) {
            try {
                // Previous thumbnails, released once the new list is shown
                val arrayList = ArrayList<Bitmap?>()
                if (filterModels.isNotEmpty()) {
                    for (filterModel in filterModels) {
                        arrayList.add(filterModel.bitmap)
                    }
                }
                // Thumbnails are 100 pixels high, and the width keeps the aspect ratio. For
                // example, a 1200x1600 page gives 100 * 0.75 = 75, so each thumbnail is 75x100.
                val scaledBitmaps = Bitmap.createScaledBitmap(bitmap, (100 * (bitmap.width.toFloat() / bitmap.height)).toInt(), 100, false)
                filterModels.clear()
                // i runs from 0 to 11, but 11 matches no branch. The list ends with eleven
                // entries, and each entry's position equals its selectedFilter index in
                // applyFilter.
                for (i in 0..11) {
                    when (i) {
                        0 -> {
                            // The "original" entry holds the scaled bitmap itself. Each filter
                            // below takes the scaled bitmap as its input.
                            filterModels.add(FilterModel("original", scaledBitmaps, false))
                        }
                        1 -> {
                            // "Auto Clear" uses popFilter for a colored image and selfFilter
                            // otherwise, the same choice applyFilter makes at full size.
                            val coloredImage: Boolean = Documentfunction.isColoredImage(scaledBitmaps)
                            Log.i("FILTERTAG", "makeFilterList: $coloredImage")
                            when {
                                coloredImage -> {
                                    filterModels.add(FilterModel("Auto Clear", Documentfunction.popFilter(scaledBitmaps), false))
                                }
                                else -> {
                                    filterModels.add(FilterModel("Auto Clear", Documentfunction.selfFilter(scaledBitmaps), false))

                                }
                            }
                        }
                        2 -> {
                            filterModels.add(FilterModel("B&W 1", Documentfunction.selfFilter(scaledBitmaps), false))
                        }
                        3 -> {
                            filterModels.add(FilterModel("B&W 2", Documentfunction.toBlackWhitee2(scaledBitmaps), false))
                        }
                        4 -> {
                            filterModels.add(FilterModel("B&W 3", Documentfunction.toBlackWhite3(scaledBitmaps), false))
                        }
                        5 -> {
                            filterModels.add(FilterModel("B&W 4", Documentfunction.blackAndWhite4(scaledBitmaps), false))
                        }
                        6 -> {
                            filterModels.add(FilterModel("Magic Text", Documentfunction.popFilter(scaledBitmaps), false))
                        }
                        7 -> {
                            filterModels.add(FilterModel("Magic 1", Documentfunction.whiteFilter2(scaledBitmaps), false))
                        }
                        8 -> {
                            filterModels.add(FilterModel("Magic 2", Documentfunction.whiteFilter3(scaledBitmaps), false))
                        }
                        9 -> {
                            filterModels.add(FilterModel("Magic 3", Documentfunction.whiteFilter4(scaledBitmaps), false))
                        }
                        10 -> {
                            filterModels.add(FilterModel("Invert", Documentfunction.invert2(scaledBitmaps), false))
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    filterFragment.binding?.filterRecyclerView?.adapter?.notifyDataSetChanged()
                    for (oldBitmap in arrayList) {
                        if (oldBitmap != null && !oldBitmap.isRecycled) {
                            oldBitmap.recycle()
                        }
                    }
                }
            } catch (_: Exception) {
                // After a failure, the adapter is still notified so it redraws against whatever
                // filterModels now holds. The old thumbnails are not recycled in this case.
                withContext(Dispatchers.Main) {
                    filterFragment.binding?.filterRecyclerView?.adapter?.notifyDataSetChanged()
                }
            }
        }

        /**
         * Stores the current page's choice before saving. The switch state is read here on the
         * main thread, and the save then runs on IO.
         */
        private fun doneBtnListener(filterFragment: FilterFragment) {
            if (filterFragment.binding == null) return
            filterFragment.updateFilterPosition()
            val activity = filterFragment.activity ?: return
            val dialog = ProgressDialog(activity, 1)
            dialog.setCancelable(false)
            try {
                dialog.show()
            } catch (_: Exception) {
            }
            val isApplyToAll = filterFragment.binding?.applyToAllImages?.isChecked == true
            CoroutineScope(Dispatchers.IO).launch {
                saveFilterImages(filterFragment, DialogeModel(dialog), isApplyToAll)
            }
        }

        private fun applyFilterEndCoroutine(filterFragment: FilterFragment) {
            showImage(filterFragment, filterFragment.filterBitmap)
        }

        /**
         * Works on the full-size sourceBitmap. Filters 1 to 10 produce a new bitmap in
         * filterBitmap, which is then shown on the main thread. A selectedFilter outside 0 to 10
         * matches no branch, so filterBitmap stays null and showImage shows nothing new.
         */
        private suspend fun applyFilter(filterFragment: FilterFragment) {
            try {
                // The previous filtered result stays shown until the new image replaces it, and is
                // recycled then on the main thread. Filter 0 leaves filterBitmap null and shows
                // sourceBitmap directly.
                val shownFilterBitmap = filterFragment.filterBitmap
                filterFragment.filterBitmap = null
                // filterBitmap has already been cleared, so a page that failed to load ends with
                // no filtered result.
                if (filterFragment.sourceBitmap == null) return
                Log.i("TAG", "setFilter: " + filterFragment.sourceBitmap?.width + " x " + filterFragment.sourceBitmap?.height)
                Log.i("TAG", "setFilter: " + filterFragment.selectedFilter)
                when (filterFragment.selectedFilter) {
                    0 -> {
                        // The original image is shown right away. filterBitmap stays null, so the
                        // later applyFilterEndCoroutine call has nothing to show.
                        withContext(Dispatchers.Main) {
                            showImage(filterFragment, filterFragment.sourceBitmap)
                        }
                    }
                    1 -> {
                        val bitmap = filterFragment.sourceBitmap
                        filterFragment.filterBitmap = when {
                            bitmap == null -> null
                            else -> when {
                                Documentfunction.isColoredImage(bitmap) -> Documentfunction.popFilter(bitmap)
                                else -> Documentfunction.selfFilter(bitmap)
                            }
                        }
                    }
                    2 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.selfFilter(it) }
                    }
                    3 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.toBlackWhitee2(it) }
                    }
                    4 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.toBlackWhite3(it) }
                    }
                    5 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.blackAndWhite4(it) }
                    }
                    6 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.popFilter(it) }
                    }
                    7 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.whiteFilter2(it) }
                    }
                    8 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.whiteFilter3(it) }
                    }
                    9 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.whiteFilter4(it) }
                    }
                    10 -> {
                        filterFragment.filterBitmap = filterFragment.sourceBitmap?.let { Documentfunction.invert2(it) }
                    }
                }
                withContext(Dispatchers.Main) {
                    applyFilterEndCoroutine(filterFragment)
                    // Recycles the previous result only after the new image has been handed to
                    // Glide, and only on the main thread.
                    shownFilterBitmap?.takeIf { !it.isRecycled }?.recycle()
                }
            } catch (_: Exception) {
            }
        }

    }
}
