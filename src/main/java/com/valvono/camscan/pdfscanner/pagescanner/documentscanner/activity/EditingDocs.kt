/*
 * Shows scanned pages in a horizontal pager and lets the user add, replace, delete, filter, sign,
 * add text to and save them. The pages live in two companion-level lists: editingList holds each
 * page's current bitmap and stickers, and originalList holds its unfiltered bitmap at the same
 * index. Every add, removal or replacement changes both lists at the same position so the indices
 * stay aligned. Loading runs on background threads that fill the lists and then post adapter
 * refreshes to the UI thread, while PageCallBack.onPageSelected keeps currentPosition, bitmap and
 * original in step with the page in view. Dialog and adapter callbacks edit the model at
 * currentPosition and rebind that page, and killActivity clears the shared lists before finishing.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.AdapterSampleFilters
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.ViewPagerAdapter
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsLogger
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogAddText
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogConfirm
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogDeleteAlert
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogPickSource
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogSaveAs
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogSign
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.pager.PagerLock
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ui_models.EditingModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ui_models.FilterSamplesModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.FileUtils
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.FilterRepository
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.PageTransformer
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppPreferences
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.Sticker
import java.io.File
import kotlinx.android.synthetic.main.layout_edit_doc.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the listener interfaces of the text, sign, filter-sample and save-as dialogs and of
 * the pager adapter, so each of them reports its result back to this activity.
 */
class EditingDocs : BaseActivity(), DialogAddText.AddTextListener, ViewPagerAdapter.PagerPageListener,
    DialogSign.SignListener, AdapterSampleFilters.FilterSampleListener, DialogSaveAs.SaveAsListener
{

    private val TAG="EditingDocs"
    private lateinit var pagerAdapter: ViewPagerAdapter
    // Index of the visible page in both editingList and originalList; delete, retake, stickers and
    // filters all act at this index.
    private var currentPosition = 0
    // Shown bitmap of the current page, possibly filtered; the loaders also overwrite it with the
    // last bitmap they load, which is why their UI step selects the page again afterwards.
    private var bitmap: Bitmap? = null
    // Read from the "isAddMore" extra; when true, Done adds the pages to an existing group or PDF
    // instead of asking for a new name.
    private var isMore = false
    private var isPdf = false
    private var idGroup: String? = null
    private var filePath: String? = null
    private var isFilterOpen = false
    private var filterRepository: FilterRepository? = null
    // Filter previews for the current page; it is cleared on every page change so the next opening
    // of the strip builds previews from the new page.
    private val filtersSampleList = ArrayList<FilterSamplesModel>()
    // Set by the retake dialog's choices and read by the camera and gallery callbacks to choose
    // between replacing the current page and appending.
    private var isRetake = false
    // Unfiltered source of the current page; sampleClicked always filters from it, so filters do
    // not stack on top of each other.
    private lateinit var original: Bitmap

    // Wraps bitmap in a new EditingModel and appends it. Callers add the same bitmap to
    // originalList first, so both lists grow together; a null bitmap throws inside the try and
    // adds nothing.
    private fun addItemInList()
    {
        try
        {
            val editingModel = EditingModel()
            editingModel.bitmap = bitmap!!
            editingList.add(editingModel)
        }catch (e:Exception)
        {
            e.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_edit_doc)

        trackEvent(AnalyticsEvent.SCREEN_EDIT,false,false)

        pagerAdapter = ViewPagerAdapter(this, this)
        viewpager_2.adapter = pagerAdapter
        PagerLock.lock.pager = viewpager_2
        viewpager_2.orientation = ViewPager2.ORIENTATION_HORIZONTAL

        // ViewPager2 keeps up to three pages on each side of the current one bound, so nearby
        // pages are not rebuilt on every swipe.
        viewpager_2.offscreenPageLimit = 3
        viewpager_2.setPageTransformer(PageTransformer(viewpager_2))
        // The callback keeps currentPosition, bitmap and original matched to the page the user
        // lands on.
        viewpager_2.registerOnPageChangeCallback(PageCallBack())

        if (intent != null)
        {
            val pathArray=intent.getStringArrayExtra("paths")
            isMore=intent.getBooleanExtra("isAddMore",false)
            isPdf=intent.getBooleanExtra("isPdf",false)
            idGroup=intent.getStringExtra("idGroup")
            filePath=intent.getStringExtra("filePath")
            val paths = pathArray
            // A screen recreated (as on rotation) keeps the pages already in the shared lists.
            if (paths != null && (savedInstanceState == null || editingList.isEmpty()))
            {
                showLoading()
                try {
                    // Any previews belong to an earlier page set. If the recycler has no adapter
                    // yet, the `!!` throws and the exception is only printed.
                    filtersSampleList.clear()
                    recycler_filters.visibility=View.GONE
                    recycler_filters.adapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Loads every path off the UI thread. A path that fails to load throws at
                // `bitmap!!` before either list is touched, so it is skipped and the lists stay
                // aligned while later pages still load.
                Thread(Runnable {
                    for (s in paths) {
                        try {
                            bitmap = loadBitmap(s)
                            originalList.add(bitmap!!)
                            addItemInList()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // the temporary file is no longer needed once all pages are loaded
                    try {
                        if (FileUtils.tempPath != null && File(FileUtils.tempPath).exists()) {
                            File(FileUtils.tempPath).delete()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Views are only updated on the UI thread; the indicator starts at page 1
                    // because the pager starts at index 0.
                    runOnUiThread {
                        try {
                            page_indicator.text = "Page 1 / " + editingList.size
                            viewpager_2.adapter!!.notifyDataSetChanged()
                            hideLoading()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }).start()
            }

        }

        // Adding pages clears isRetake so that whatever the user picks is appended rather than
        // replacing the current page.
        add_more.setOnClickListener {

            hideFilter()
            isRetake=false
            DialogPickSource(this, "Add Documents Using:", object :
                DialogPickSource.Listener {
                override fun onCamera() {
                    if (hasCameraPermission())
                        openCamera()
                    else
                        requestCameraPermission()
                }

                override fun onGallery() {
                    // Gallery needs both storage and camera permission; when one is missing,
                    // storage is requested first, then camera.
                    if(hasStoragePermission() && hasCameraPermission())
                        openGallery()
                    else if(!hasStoragePermission())
                        requestStoragePermission()
                    else if(!hasCameraPermission())
                        requestCameraPermission()
                    else
                        requestStoragePermission()
                }

            }).show()

        }

        // Removes the page at the same index from both lists, then tells the adapter. When no page
        // is left the activity closes; otherwise the index is clamped, e.g. deleting index 2 of 3
        // pages leaves size 2 and selects min(2, 1) = 1, refreshing the indicator and page state.
        delete.setOnClickListener {

            hideFilter()
            DialogDeleteAlert(this,false,"Delete Document?","",object : DialogDeleteAlert.Listener
            {
                override fun onConfirm(idGroup: String) {
                    editingList.removeAt(currentPosition)
                    originalList.removeAt(currentPosition)
                    viewpager_2.adapter!!.notifyItemRemoved(currentPosition)

                    if (editingList.size==0)
                    {
                        killActivity()
                    }
                    else PageCallBack().onPageSelected(minOf(currentPosition, editingList.size - 1))
                }

                override fun onCancel() {
                }
            }).show()

        }

        text.setOnClickListener {

            hideFilter()
            DialogAddText(this,false,this).show()

        }

        sign.setOnClickListener {

            hideFilter()
            DialogSign(this,this).show()

        }

        filter.setOnClickListener {

            // The repository is built lazily on the first opening; previews are built once per
            // page on a background thread, and later openings on the same page only show the strip
            // again.
            if(!isFilterOpen)
            {
                if (filterRepository==null)
                    filterRepository= FilterRepository(this)

                if (filtersSampleList.isEmpty())
                {
                    // sample thumbnails keep the page's aspect ratio at a height of 100
                    val sampleWidth=100*(bitmap!!.width.toFloat()/bitmap!!.height)
                    // For example, a 1000×2000 page gives a preview width of 100 × 0.5 = 50.
                    Thread(FilterSampleTask(this,sampleWidth)).start()
                }
                else
                    recycler_filters.visibility=View.VISIBLE

                filter_indicator.setImageResource(R.drawable.ic_filter_selected)
                t_filter.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                isFilterOpen=true
            }
            else
                hideFilter()

        }

        // isRetake is set only once a source is chosen, so dismissing the dialog leaves the next
        // pick as an append.
        retake.setOnClickListener {

            hideFilter()
            DialogPickSource(this, "Replace Document Using:", object :
                DialogPickSource.Listener {
                override fun onCamera() {
                    isRetake=true
                    if (hasCameraPermission())
                        openCamera()
                    else
                        requestCameraPermission()
                }

                override fun onGallery() {
                    isRetake=true
                    if(hasStoragePermission() && hasCameraPermission())
                        openGallery()
                    else if(!hasStoragePermission())
                        requestStoragePermission()
                    else if(!hasCameraPermission())
                        requestCameraPermission()
                    else
                        requestStoragePermission()
                }

            }).show()

        }

        done.setOnClickListener {

            // With no pages, Done does nothing.
            if (editingList.size>0)
            {

                if (isMore)
                {
                    if (idGroup!=null)
                    {
                        showLoading()

                        // The saving runs on an IO thread; the Main block runs only after
                        // updatePdf or addToGroup has returned, so the activity finishes after the
                        // work is done.
                        CoroutineScope(Dispatchers.IO).launch{
                            if (isPdf){
                                updatePdf(filePath?:return@launch)

                                withContext(Dispatchers.Main)
                                {
                                    // Only the PDF path reports RESULT_OK to the caller.
                                    setResult(Activity.RESULT_OK)
                                    hideLoading()
                                    killActivity()
                                }
                            }else{
                                addToGroup(idGroup!!)

                                withContext(Dispatchers.Main)
                                {
                                    AnalyticsLogger.logEvent(AnalyticsEvent.DOCUMENT_SAVED)
                                    hideLoading()
                                    killActivity()
                                }
                            }
                        }
                    }

                }
                else
                {
                    val prefs= AppPreferences.getInstance(this)
                    // The suggested name counts up from a stored value, e.g. a stored "preVal" of
                    // 4 suggests "MyGroup5"; with nothing stored it starts at "MyGroup1".
                    val docPreId=prefs.getInt("preVal",0)+1
                    // The dialog title depends on the page count: one page is a document, several
                    // make a folder.
                    if (editingList.size==1)
                        DialogSaveAs(this,"MyGroup$docPreId","Create Document",this).show()
                    else
                        DialogSaveAs(this,"MyGroup$docPreId","Create Folder",this).show()
                }
            }


        }

        ocr.setOnClickListener {

            hideFilter()
            // OCR runs on the shown bitmap of the current page, so any filter applied to it is
            // included.
            bitmap?.let { b ->
                runOcr(b)
            }

        }

        back.setOnClickListener {
            onBackPressed()

        }

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onStop() {
        super.onStop()

    }

    // Elsewhere new instances are created and called directly; the callback only touches activity
    // state, so any instance has the same effect as the registered one.
    private inner class PageCallBack : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            try {
                currentPosition = position
                page_indicator.text = "Page ${position + 1} / ${editingList.size}"

                try {
                    filtersSampleList.clear()
                    recycler_filters.visibility=View.GONE
                    recycler_filters.adapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (isFilterOpen)
                    hideFilter()

                // bitmap gets the page's possibly filtered image and original its unfiltered one
                // from the parallel list.
                bitmap = editingList[currentPosition].bitmap
                original=originalList[currentPosition]
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Writes bitmap into the existing model at currentPosition, so a replaced page keeps its
    // stickers.
    private fun updateItem()
    {
        try {
            val editingModel = editingList[currentPosition]
            editingModel.bitmap = bitmap!!
            editingList[currentPosition] = editingModel
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Only hides the strip; the previews are kept, so reopening on the same page shows them at
    // once.
    private fun hideFilter() {
        isFilterOpen = false
        recycler_filters.visibility=View.GONE
        filter_indicator.setImageResource(R.drawable.ic_filter)
        t_filter.setTextColor(ContextCompat.getColor(this, R.color.theme_text))
    }

    // Receives one photo path and either appends it as a new page or, on a retake, replaces the
    // current page.
    override fun getCameraPhoto(path: String)
    {
        showLoading()
        Thread(Runnable {
            try {
                Log.v(TAG,path)
                if (!isRetake) {
                    // Appends to originalList first and then to editingList, keeping both at the
                    // same length.
                    bitmap = loadBitmap(path)!!
                    originalList.add(bitmap!!)
                    addItemInList()

                    runOnUiThread(Runnable {
                        try {

                            viewpager_2.adapter!!.notifyDataSetChanged()
                            // bitmap held the new page; the page in view is selected again.
                            PageCallBack().onPageSelected(currentPosition)
                            hideLoading()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })

                } else {
                    try {
                        // isRetake is cleared before loading, so if loading fails the next capture
                        // is an append.
                        isRetake = false
                        bitmap = loadBitmap(path)!!
                        // The new photo replaces both the unfiltered and the shown bitmap, so an
                        // earlier filter on this page is dropped while its stickers stay.
                        originalList[currentPosition]=bitmap!!
                        original=bitmap!!
                        updateItem()

                        runOnUiThread(Runnable {
                            // Only the replaced page is rebound; bitmap already holds its new
                            // image.
                            viewpager_2.adapter!!.notifyItemChanged(currentPosition)
                            hideLoading()
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }).start()
    }

    // Receives the picked image paths and appends them, or on a retake uses the first one for the
    // current page.
    override fun getImagesPaths(list: ArrayList<String>)
    {
        showLoading()
        // On a retake the first picked image replaces the current page, as the camera's does.
        val retake = isRetake
        // isRetake is copied to a local before the thread starts and then reset, so the worker
        // sees a fixed value. For example, a retake with 3 images replaces the current page with
        // the first and appends the other two.
        isRetake = false

        Thread(Runnable {

            for ((i, path) in list.withIndex()) {
                try {
                    // If the first image fails on a retake, no replacement happens and the next
                    // image is appended, since only index 0 replaces.
                    bitmap = loadBitmap(path)
                    if (retake && i == 0) {
                        originalList[currentPosition] = bitmap!!
                        original = bitmap!!
                        updateItem()
                        continue
                    }
                    originalList.add(bitmap!!)
                    addItemInList()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            runOnUiThread {
                try {
                    viewpager_2.adapter!!.notifyDataSetChanged()
                    // After appending, the pager jumps to the last page so the new pages are in
                    // view. A retake stays on its page, which is selected again because bitmap
                    // held the last image loaded.
                    if (!retake) viewpager_2.setCurrentItem(editingList.size - 1)
                    else PageCallBack().onPageSelected(currentPosition)
                    hideLoading()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    override fun onBackPressed() {

        // Back first closes an open filter strip; only a second press asks whether to stop
        // editing.
        if (isFilterOpen)
        {
            hideFilter()
            return
        }

        DialogConfirm(this, "Stop Editing?", "Stop", object : DialogConfirm.Listener {
            override fun onConfirm() = killActivity()
        }).show()

    }

    // The lists live in the companion object, so they must be emptied here before finishing or the
    // next session would start with these pages.
    private fun killActivity() {

        try {
            editingList.clear()
            originalList.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        finish()
    }

    // Wraps the bitmap as a sticker and adds it to the current page's model. Its id is the current
    // time in milliseconds, which stickerRemoved and updateStickerPosition use to find its model
    // later.
    override fun getSign(bitmap: Bitmap) {
        Log.v("heightWidth",bitmap.width.toString()+" : "+bitmap.height)

        val drawable = BitmapDrawable(resources, bitmap)
        val sticker: Sticker = DrawableSticker(drawable)
        sticker.stickerId=System.currentTimeMillis().toString()

        try {
            val stickerModel=EditingModel.StickerModel()
            stickerModel.sticker=sticker
            stickerModel.idSticker=sticker.stickerId

            val model: EditingModel = editingList[currentPosition]
            model.stickers.add(stickerModel)
            editingList[currentPosition] = model

            // Rebinding the page makes the adapter show the new sticker.
            viewpager_2.adapter!!.notifyItemChanged(currentPosition)
        } catch (e: Exception) {
           e.printStackTrace()
        }
    }

    override fun getText(text: String, color: Int) {
    }

    // A bitmap from the text dialog is added as a sticker exactly like a signature.
    override fun getBitmap(text: Bitmap) {
        getSign(text)
    }

    // Removes the first sticker model whose id matches; with no match the list is unchanged but
    // the page is still rebound.
    override fun stickerRemoved(idSticker: String) {
        val model = editingList[currentPosition]
        val arrayList = model.stickers
        Log.v("sizeModel", arrayList.size.toString() + "")
        var i = 0
        while (i < arrayList.size) {
            if (arrayList[i].idSticker == idSticker) {
                arrayList.removeAt(i)
                break
            } else {
                i++
            }
        }
        Log.v("sizeModel", arrayList.size.toString() + "")
        model.stickers = arrayList

        editingList[currentPosition] = model

        try {
            viewpager_2.adapter!!.notifyItemChanged(currentPosition)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun setPageDragging(isEnabled: Boolean)
    {
        Log.v("isCalled","yes $isEnabled")
        // While isUserInputEnabled is false, ViewPager2 ignores swipes; setCurrentItem still
        // changes page.
        viewpager_2.isUserInputEnabled=isEnabled
    }



    override fun onClosed() {
        Log.v("called","onClosed")
    }

    // Position 0 restores the unfiltered page; any other position applies that filter to original
    // at its full size, so picking a second filter replaces the first. Stickers are left as they
    // are. When bitmap is null, the `!!` throws, the error is printed and the model is unchanged.
    override fun sampleClicked(position: Int)
    {
        try {
            if(bitmap!=null)
            {
                // position 0 restores the unfiltered page
                if (position==0)
                    bitmap=original
                else
                    bitmap=filterRepository!!.applyFilter(position,original,original.width,original.height)
            }

            val model: EditingModel = editingList[currentPosition]
            model.bitmap = bitmap!!
            editingList[currentPosition] = model
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            viewpager_2.adapter!!.notifyItemChanged(currentPosition)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Copies the sticker's scale, offset, size, angle, view size and flips into its model and sets
    // hasPosition. Only the first model with a matching id is changed, and the adapter is not
    // notified.
    override fun updateStickerPosition(
        scaleX: Float, scaleY: Float, tX: Float, tY: Float, stiWidth: Float, stiHeight: Float,
        currentAngle: Float, widthView: Int, heightView: Int, idSticker: String,
        isFlippedHorizontal: Boolean, isFlippedVertical: Boolean
    ) {

        Log.v("updateStickerCalled","yes")

        val model: EditingModel = editingList[currentPosition]
        for (sticker: EditingModel.StickerModel in model.stickers)
        {
            if (sticker.idSticker==idSticker)
            {
                sticker.scaleX=scaleX
                sticker.scaleY=scaleY
                sticker.tX=tX
                sticker.tY=tY
                sticker.stiWidth=stiWidth
                sticker.stiHeight=stiHeight
                sticker.currentAngle=currentAngle
                sticker.widthView=widthView
                sticker.heightView=heightView
                sticker.isFlippedHorizontal=isFlippedHorizontal
                sticker.isFlippedVertical=isFlippedVertical
                sticker.hasPosition=true
                break
            }
        }

        editingList[currentPosition] = model
    }

    override fun saveAsPdf(name: String)
    {
        showLoading()

        // killActivity empties the shared lists, so it runs only after savePdf has returned.
        CoroutineScope(Dispatchers.IO).launch {
            savePdf(name)

            withContext(Dispatchers.Main)
            {
                AnalyticsLogger.logEvent(AnalyticsEvent.DOCUMENT_SAVED)
                hideLoading()
                killActivity()
            }
        }
    }

    override fun saveAsJpeg(name: String)
    {
        showLoading()

        // Same order as saveAsPdf: save on IO, then log, hide loading and finish on the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            saveJpeg(name)

            withContext(Dispatchers.Main)
            {
                AnalyticsLogger.logEvent(AnalyticsEvent.DOCUMENT_SAVED)
                hideLoading()
                killActivity()
            }
        }
    }

    companion object
    {
        // These lists live in the companion object, so they are shared by every instance and
        // outlive any one of them. killActivity clears them before finishing so the next editing
        // session starts empty.
        val editingList=ArrayList<EditingModel>()
        // Index i holds the unfiltered bitmap for editingList[i]; filters and the reset at
        // position 0 read from it.
        val originalList = ArrayList<Bitmap>()
    }
}
