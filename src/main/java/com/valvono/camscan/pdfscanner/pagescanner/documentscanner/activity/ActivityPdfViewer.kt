/*
 * Shows a PDF file one page at a time as a zoomable bitmap, with previous and next buttons and an
 * "n/total" page label. The file path, group id and folder name come from the launching intent,
 * and every button routes through one shared click listener that switches on an action code. A
 * single PdfRenderer and one open page are held in fields; moving to another page closes the old
 * page before it opens the new one. Camera photos and gallery picks go to processFiles with this
 * file's path, and after a camera result the renderer is reopened so the view is refreshed.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsLogger
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogRename
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.TouchImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityPdfViewer : BaseActivity(), DialogRename.RenameListener {
    private lateinit var filePath: String
    private var idGroup: String? = null
    private var folderName: String? = null

    /**
     * Set by openRenderer; together with currentPage it stays open until onDestroy closes both.
     */
    private lateinit var pdfRenderer: PdfRenderer
    private lateinit var currentPage: PdfRenderer.Page
    /**
     * The shown code never changes this value, so opening or reopening the renderer always starts
     * at page 0.
     */
    private var currentPageNumber = 0



    companion object {
        // Click handler shared by the viewer's buttons; [action] selects which button was pressed.
        class PdfViewerClickListener(val action: Int, val viewer: Any) : View.OnClickListener {
            override fun onClick(view: View) {
                // This is a smart cast: anything other than an ActivityPdfViewer passed as viewer
                // throws ClassCastException here.
                viewer as ActivityPdfViewer
                when (action) {
                    0 -> {
                        // Passes the raw neighbour index; showPage ignores an index outside the
                        // document, so pressing previous on page 0 does nothing.
                        viewer.showPage((viewer.currentPage.index - 1))
                    }
                    1 -> {
                        viewer.showPage((viewer.currentPage.index + 1))
                    }
                    2 -> {
                        if (viewer.idGroup != null) {
                            // The folderName!! throws if the intent carried an idGroup but no
                            // "names" extra.
                            DialogRename(viewer, false, viewer.idGroup!!, viewer.folderName!!,
                                "Rename Folder", "Rename", viewer).show()

                        }
                    }
                    3 -> {
                        // The camera opens only when both permissions are granted; otherwise the
                        // camera permission is requested before the storage permission.
                        if (viewer.hasCameraPermission() && viewer.hasStoragePermission()) {
                            viewer.openCamera()
                        } else if (!viewer.hasCameraPermission()) {
                            viewer.requestCameraPermission()
                        } else if (!viewer.hasStoragePermission()) {
                            viewer.requestStoragePermission()
                        } else {
                            viewer.requestCameraPermission()
                        }
                    }
                    4 -> {
                        if (viewer.hasStoragePermission()) {
                            viewer.openGallery()
                        } else {
                            viewer.requestStoragePermission()
                        }
                    }
                    5 -> {
                        viewer.shareFile(File(viewer.filePath), viewer.folderName!!)
                    }
                    6 -> {
                        viewer.killActivity()
                    }
                }

            }

        }
    }

    private fun killActivity() {
        try {
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openRenderer() {
        // Opens the file read-only; a missing file throws here, before the renderer exists.
        val fileDescriptor = ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
        pdfRenderer = try {
            PdfRenderer(fileDescriptor)
        } catch (exception: IOException) {
            // The descriptor is closed before the IOException is rethrown, so it is not left open;
            // onCreate catches the rethrown exception and shows a toast.
            fileDescriptor.close()
            throw exception
        }
        // The page opened here becomes the page that showPage closes first.
        currentPage = pdfRenderer.openPage(currentPageNumber)
    }

    override fun renamed(idGroup: String, newName: String) {
        try {
            // The rename runs on the IO dispatcher. The title and field are updated on Main only
            // when renameGroup returns 1, and any other result changes nothing.
            CoroutineScope(Dispatchers.IO).launch {
                if (renameGroup(idGroup, newName) == 1) {
                    withContext(Dispatchers.Main) {
                        folderName = newName
                        findViewById<TextView>(R.id.mtitle).text = newName
                        showToast("Group Renamed")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @SuppressLint("SetTextI18n")
    private fun showPage(index: Int) {
        // Bounds guard. For example, with 3 pages, index -1 or 3 returns at once and leaves the
        // current page open and shown.
        if (index < 0 || index >= pdfRenderer.pageCount) {
            return
        }
        // PdfRenderer allows only one open page at a time, so the old page must be closed before
        // openPage, or openPage throws IllegalStateException.
        currentPage.close()


        currentPage = pdfRenderer.openPage(index)

        // The bitmap matches the page's reported width and height, so each page gets a new bitmap
        // of its own size.
        val bitmap = Bitmap.createBitmap(currentPage.width, currentPage.height, Bitmap.Config.ARGB_8888)
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        findViewById<TouchImageView>(R.id.pdf_view).setImageBitmap(bitmap)
        val pageCount = pdfRenderer.pageCount

        // Both buttons are hidden first and then shown as needed. With 3 pages: index 0 shows only
        // next, index 1 shows both, and index 2 shows only previous; a 1-page file shows neither.
        findViewById<FloatingActionButton>(R.id.pre).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.nex).visibility = View.GONE
        if (pageCount > 1) {
            if (index != 0) {
                findViewById<FloatingActionButton>(R.id.pre).visibility = View.VISIBLE
            }
            if ((index + 1) < pageCount) {
                findViewById<FloatingActionButton>(R.id.nex).visibility = View.VISIBLE
            }
        }
        // The label is 1-based, so index 1 of 3 pages reads "2/3".
        findViewById<TextView>(R.id.page_title).text = "${index + 1}/${pageCount}"
    }

    override fun getCameraPhoto(path: String) {

        // The captured photo path goes to processFiles along with this group id and the open PDF's
        // path.
        processFiles(arrayOf(path), true, idGroup, filePath, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == cameraRequestCode()) {
            Log.v("gotResult", "here")
            // This reopens from page 0 so the view picks up the file after it has been processed.
            openRenderer()
            showPage(currentPageNumber)
        }
    }

    override fun onBackPressed() {
        AnalyticsLogger.logEvent(AnalyticsEvent.BACK)
        // Does not call super; closing is left to exitHandler.finishAll.
        exitHandler.finishAll()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_pdf_viewer)
        // On a missing path the method returns early. No listeners are set and filePath and the
        // renderer stay uninitialized, and onDestroy tolerates that through its catches.
        if (intent.getStringExtra("filePath") == null) {
            showToast("Something went wrong while loading file")
            return
        }
        trackEvent(AnalyticsEvent.PDF_VIEWER, false, false)
        filePath = intent.getStringExtra("filePath")!!
        idGroup = intent.getStringExtra("idGroup")
        folderName = intent.getStringExtra("names")
        findViewById<TextView>(R.id.mtitle).text = folderName.toString()
        findViewById<FloatingActionButton>(R.id.pre).setOnClickListener(PdfViewerClickListener(0, this))
        findViewById<FloatingActionButton>(R.id.nex).setOnClickListener(PdfViewerClickListener(1, this))
        // Only IOException is caught; any other exception from opening or rendering escapes
        // onCreate.
        try {
            openRenderer()
            showPage(currentPageNumber)
        } catch (exception: IOException) {
            Log.d("stickerData", "Exception opening document", exception)
            showToast("Something went wrong while loading file")
        }
        Log.v("filePath", filePath)
        findViewById<ConstraintLayout>(R.id.rename).setOnClickListener(PdfViewerClickListener(2, this))
        findViewById<FloatingActionButton>(R.id.camera).setOnClickListener(PdfViewerClickListener(3, this))
        findViewById<FloatingActionButton>(R.id.gallery).setOnClickListener(PdfViewerClickListener(4, this))
        findViewById<FloatingActionButton>(R.id.share).setOnClickListener(PdfViewerClickListener(5, this))
        findViewById<LinearLayout>(R.id.back).setOnClickListener(PdfViewerClickListener(6, this))

    }



    override fun onStart() {

        super.onStart()

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // If the page was never opened, this throws, and the outer catch still tries to close
            // the renderer.
            currentPage.close()
            try {
                pdfRenderer.close()

            } catch (e: Exception) {
                try {
                    e.printStackTrace()
                } catch (exception: IOException) {
                    Log.d("stickerData", "Exception closing document", exception)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                pdfRenderer.close()

            } catch (e: Exception) {
                try {
                    e.printStackTrace()
                } catch (exception: IOException) {
                    Log.d("stickerData", "Exception closing document", exception)
                }
            }
        }

    }

    override fun getImagesPaths(list: ArrayList<String>) {
        // Gallery picks take the same path as a camera photo, converted to an array.
        processFiles(list.toTypedArray(), true, idGroup, filePath, true)
    }

    override fun createNew(newName: String) {
    }


}
