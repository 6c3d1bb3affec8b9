/*
 * Tests the capture side of the app inside MainActivity's navigation graph. It covers the camera,
 * gallery import backed by a fake MediaStore provider, the crop screen, sorting pages by drag,
 * page preview, and the PDF saved from the editor. Each test starts with the static
 * ScanState.pages list empty and folderName set, and folderName also names the saved PDF. open()
 * builds a new MainActivity and navigates straight to a destination. waitFor polls with looper
 * idling and real sleeps so background loads can finish. Pages are small JPEGs in cacheDir, and
 * the assertions check their sizes.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.jsibbold.zoomage.ZoomageView
import com.lowagie.text.pdf.PdfReader
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.ScanState

/**
 * NATIVE graphics mode makes Bitmap, Canvas and JPEG decoding do real work, which the size and
 * pixel checks need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanCaptureTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var nav: NavController
    private lateinit var host: NavHostFragment

    @Before
    fun clear() {
        ScanState.pages.clear()
        ScanState.folderName = "ScanCaptureTest"
        // Registers "sdcard" as an external storage directory in Robolectric's environment before
        // each test.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Idles the main looper (and lets background work run) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds of 50 ms of looper time and 20 ms of real sleep, so at least 4 s of
        // wall time pass before the timeout assertion.
        repeat(200) { if (done()) return; idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }

    /**
     * Each call builds a fresh MainActivity and replaces host and nav. Later lookups only see the
     * newest activity.
     */
    private fun open(destination: Int): Fragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        nav = host.navController
        nav.navigate(destination)
        idle()
        return current()
    }

    private fun current() = host.childFragmentManager.primaryNavigationFragment!!

    /**
     * A dark (30,30,30) background with an optional white rectangle as the paper, saved as a JPEG
     * at quality 95. The crop tests take the rectangle's size as the size the output should have.
     */
    private fun image(name: String, w: Int, h: Int, page: android.graphics.Rect? = null): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(30, 30, 30))
        if (page != null) canvas.drawRect(page, android.graphics.Paint().apply { color = Color.WHITE })
        return File(app.cacheDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /**
     * A plain dark page 80 pixels high and w wide. The sorting test reads these widths back as PDF
     * page widths.
     */
    private fun page(name: String, w: Int = 60) = WholeProjectModel(filePath = image(name, w, 80).path)

    /** Opens the camera, whose device sees [frame], and takes one picture. */
    private fun capture(frame: File): CameraFragment {
        // The property and the permission have to be in place before open() creates the fragment.
        System.setProperty("camera.frame", frame.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = open(R.id.cameraFragment) as CameraFragment
        // Capture is clicked only once a controller exists. The test then waits for one page and
        // for isCapturing to be false, so the capture has fully ended.
        waitFor { camera.cameraController != null }
        camera.binding!!.captureBtn.performClick()
        waitFor { ScanState.pages.size == 1 && !camera.isCapturing }
        return camera
    }

    /** Saves the editor's pages; gives the PDF, named after the scan. */
    private fun savePdf(): File {
        current().requireView().findViewById<View>(R.id.saveBtn).performClick()
        waitFor { current() !is EditingFragment }
        return File(app.filesDir, "PDF/${ScanState.folderName}.pdf")
    }

    @Test
    fun captureThroughTheCameraDeviceAddsAPage() {
        val camera = capture(image("frame.jpg", 640, 480))

        val saved = BitmapFactory.decodeFile(ScanState.pages[0].filePath)
        // The saved page keeps the frame's 640x480 size, and the proceed label counts the pages
        // taken.
        assertEquals(640 to 480, saved.width to saved.height)
        assertEquals("Proceed (1)", camera.binding!!.tvProceed.text.toString())
        assertEquals(false, camera.binding!!.shutterView.isShown)

        // Leaving with a page taken asks first.
        camera.binding!!.backImg.performClick()
        // Confirms the dialog that asks before leaving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(nav.currentDestination?.id != R.id.cameraFragment)
    }

    @Test
    fun cameraPagesGoThroughCropToTheEditorAndIntoAPdf() {
        // The frame holds a white 440x360 paper at (100,60). Next goes to crop, and Done there
        // goes on to the editor.
        capture(image("frame.jpg", 640, 480, android.graphics.Rect(100, 60, 540, 420))).binding!!.nextImg.performClick()
        idle()
        cropShown().findViewById<View>(R.id.doneBtn).performClick()
        waitFor { current() is EditingFragment }
        val reader = PdfReader(savePdf().path)
        assertEquals(1, reader.numberOfPages)
        // The single PDF page is as wide in points as the cropped image is in pixels.
        assertEquals(BitmapFactory.decodeFile(ScanState.pages[0].cropFilePath).width.toFloat(), reader.getPageSize(1).width)
    }

    @Test
    fun sortingCameraCellOpensTheCameraWithoutTheIdCardToggle() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With one page in ScanState, the sorting cell at position 1, after the page, holds the
        // add-camera button.
        ScanState.pages.add(page("p.jpg"))
        val sorting = open(R.id.sortingFragment)
        val grid = sorting.requireView().findViewById<RecyclerView>(R.id.sortingRecyclerView)
        // The grid loads on the IO dispatcher.
        waitFor { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.addCamera).performClick()
        idle()
        val camera = current() as CameraFragment
        // Opened from sorting, the camera hides the ID card toggle, and Next goes to crop.
        assertEquals(false, camera.binding!!.idCard.isShown)

        camera.binding!!.nextImg.performClick()
        idle()
        assertEquals(R.id.imageCropFragment, nav.currentDestination?.id)
    }

    @Test
    fun cameraWithoutPermissionSaysSoAndLeaves() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        open(R.id.cameraFragment)
        assertEquals("Permission not found.", ShadowToast.getTextOfLatestToast())
        assertTrue(nav.currentDestination?.id != R.id.cameraFragment)
    }

    /** The device's media index (MediaStore) lists [images] (as they are at each query), in the folder "Camera". */
    private fun mediaStore(images: List<File>) =
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : android.content.ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                MatrixCursor(p).apply { images.forEach { addRow(arrayOf(it.path, "Camera")) } }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })

    @Test
    fun galleryFolderListShowsAFoldersImagesAndCloses() {
        mediaStore(listOf(image("a.jpg", 40, 30)))
        val view = open(R.id.galleryFragment).requireView()
        val folders = view.findViewById<RecyclerView>(R.id.folderView)
        // The header toggles the folder list. Picking the folder at position 1 must set the header
        // to Camera, hide the list and show its one image.
        view.findViewById<View>(R.id.folderNameClick).performClick()
        idle()
        assertEquals(View.VISIBLE, folders.visibility)
        folders.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals("Camera", view.findViewById<android.widget.TextView>(R.id.folderNameClick).text.toString())
        assertEquals(View.INVISIBLE, folders.visibility)
        assertEquals(1, view.findViewById<RecyclerView>(R.id.galleryRecycler).adapter!!.itemCount)
    }

    @Test
    fun eachGalleryOpeningListsTheImagesAndEachImportIsItsOwnPdf() {
        val images = mutableListOf(image("a.jpg", 40, 30))
        mediaStore(images)
        // The camera's visit (here without permission, so it closes at once) named its own document.
        open(R.id.cameraFragment)
        // Two rounds, where the second adds an image first. The gallery must then list 2, which
        // shows that it queries again each time it opens.
        val pdfs = (1..2).map { n ->
            if (n == 2) {
                images.add(image("b.jpg", 30, 40))
                Thread.sleep(1000) // document names change by the second
            }
            nav.navigate(R.id.galleryFragment)
            idle()
            val grid = current().requireView().findViewById<RecyclerView>(R.id.galleryRecycler)
            assertEquals(n, grid.adapter!!.itemCount)
            // Selects the first image, imports it and saves; each round must give a PDF of its
            // own.
            grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            current().requireView().findViewById<View>(R.id.importTextView).performClick()
            waitFor { current() is EditingFragment }
            savePdf()
        }
        // Distinct files mean each import had its own document name, and both files must still
        // exist.
        assertTrue(pdfs[0] != pdfs[1] && pdfs.all { it.exists() })
    }

    @Test
    fun galleryImportsTheTwoChosenImages() {
        val images = listOf(image("a.jpg", 40, 30), image("b.jpg", 30, 40))
        mediaStore(images)
        val gallery = open(R.id.galleryFragment)
        val grid = gallery.requireView().findViewById<RecyclerView>(R.id.galleryRecycler)
        assertEquals(2, grid.adapter!!.itemCount)
        val importButton = gallery.requireView().findViewById<android.widget.TextView>(R.id.importTextView)

        // Import with nothing selected only shows a toast.
        importButton.performClick()
        assertEquals(app.getString(R.string.select_files_error), ShadowToast.getTextOfLatestToast())

        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Import (2)", importButton.text.toString())
        importButton.performClick()
        // The import then navigates to the page editor, which is not in the build yet.
        waitFor { runCatching { idle() }; ScanState.pages.size == 2 }

        // Imported pages are copies: each has a different path but the same bytes as its source,
        // in selection order.
        ScanState.pages.zip(images).forEach { (page, source) ->
            assertTrue(page.filePath != source.path && File(page.filePath).readBytes().contentEquals(source.readBytes()))
        }
    }

    @Test
    fun galleryReturnedToFromTheEditorStartsWithNothingSelected() {
        mediaStore(listOf(image("a.jpg", 40, 30)))
        open(R.id.galleryFragment)
        current().requireView().findViewById<RecyclerView>(R.id.galleryRecycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        current().requireView().findViewById<View>(R.id.importTextView).performClick()
        waitFor { current() is EditingFragment }
        // Back from the editor must leave the gallery cell unselected, and a single tap must count
        // as one selection.
        current().requireView().findViewById<View>(R.id.backBtn).performClick()
        waitFor { current() is GalleryFragment }
        val cell = current().requireView().findViewById<RecyclerView>(R.id.galleryRecycler).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(false, cell.findViewById<View>(R.id.selectedMark).isShown)
        // One tap chooses the image again.
        cell.performClick()
        assertEquals("Import (1)", current().requireView().findViewById<android.widget.TextView>(R.id.importTextView).text.toString())
    }

    /** Waits until the crop screen shows its polygon and has tinted its auto-detect button (300 ms after it opens); gives its view. */
    private fun cropShown(): View {
        val polygon = current().requireView().findViewById<View>(R.id.polygonView)
        waitFor { polygon.visibility == View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return current().requireView()
    }

    /** Crops [photo], a dark photo of a 280 x 420 page (upright), on the crop screen's Done. */
    private fun cropPage(photo: File) {
        ScanState.pages.add(WholeProjectModel(filePath = photo.path))
        open(R.id.imageCropFragment)
        cropShown().findViewById<View>(R.id.doneBtn).performClick()
        waitFor { ScanState.pages[0].cropFilePath.isNotEmpty() && nav.currentDestination?.id != R.id.imageCropFragment }

        val out = BitmapFactory.decodeFile(ScanState.pages[0].cropFilePath)
        // The ranges allow a few pixels either way around the 280x420 paper.
        assertTrue("width ${out.width}", out.width in 272..288)
        assertTrue("height ${out.height}", out.height in 410..430)
        assertTrue(ScanState.pages[0].isCorrected)
    }

    @Test
    fun cropWritesThePerspectiveCorrectedPage() = cropPage(image("doc.jpg", 400, 600, android.graphics.Rect(60, 90, 340, 510)))

    @Test
    fun cropTurnsARotatedPhotoUprightBeforeCropping() {
        // Stored lying (600 x 400), shown turned by its EXIF orientation.
        val photo = image("rot.jpg", 600, 400, android.graphics.Rect(90, 60, 510, 340))
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        cropPage(photo)
    }

    @Test
    fun cropPagesThroughAndKeepsWholeImagesWithoutCrop() {
        // A 300x200 page and a 60x80 page, neither with white paper on it.
        ScanState.pages.addAll(listOf(WholeProjectModel(filePath = image("a.jpg", 300, 200).path), page("b.jpg")))
        val crop = open(R.id.imageCropFragment).requireView()
        val polygon = crop.findViewById<View>(R.id.polygonView)
        val counter = crop.findViewById<android.widget.TextView>(R.id.countingTxtView)
        val magnifier = crop.findViewById<android.widget.ImageView>(R.id.magnifier)
        waitFor { polygon.visibility == View.VISIBLE }
        // Keeps the first page's drawable and bitmap so they can be compared after the move.
        val firstPage = magnifier.drawable
        val firstPreview = (firstPage as android.graphics.drawable.BitmapDrawable).bitmap
        assertEquals("1/2", counter.text.toString())
        crop.findViewById<View>(R.id.rightMove).performClick()
        // The first page's preview stays drawable until the second has taken its place.
        waitFor { firstPreview.isRecycled || magnifier.drawable !== firstPage }
        // Once the wait ends, the first preview may be recycled only if it is no longer the
        // drawable shown.
        assertTrue(magnifier.drawable !== firstPage || !firstPreview.isRecycled)
        waitFor { magnifier.drawable !== firstPage && polygon.visibility == View.VISIBLE }
        assertEquals("2/2", counter.text.toString())

        // dontCrop keeps each page whole, so the output sizes equal the source sizes.
        crop.findViewById<View>(R.id.dontCrop).performClick()
        waitFor { ScanState.pages.all { it.cropFilePath.isNotEmpty() } && nav.currentDestination?.id != R.id.imageCropFragment }
        val sizes = ScanState.pages.map { BitmapFactory.decodeFile(it.cropFilePath).let { b -> b.width to b.height } }
        assertEquals(listOf(300 to 200, 60 to 80), sizes)
    }

    @Test
    fun cropLeftBeforeItsButtonIsTintedCloses() {
        ScanState.pages.add(page("p.jpg"))
        val crop = open(R.id.imageCropFragment).requireView()
        val polygon = crop.findViewById<View>(R.id.polygonView)
        // The page is shown without letting the clock reach the tint, 300 ms after the screen opened.
        repeat(200) { if (polygon.visibility != View.VISIBLE) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        // Back is clicked before the tint. The 300 ms of looper time that follow run the delayed
        // work, and the screen must still have been left.
        crop.findViewById<View>(R.id.backBtn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(nav.currentDestination?.id != R.id.imageCropFragment)
    }

    /**
     * Every event of a gesture shares down. The event time is the current uptime, which the
     * looper's idleFor moves on.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun sortingFromTheEditorReordersTheSavedPdf() {
        val pages = listOf(page("p1.jpg", 60), page("p2.jpg", 70), page("p3.jpg", 80))
        ScanState.pages.addAll(pages)
        // Tool position 5 opens sorting.
        val tools = open(R.id.editingFragment).requireView().findViewById<RecyclerView>(R.id.bottomRecycler)
        tools.scrollToPosition(5)
        idle()
        tools.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val sorting = current() as SortingFragment
        val grid = sorting.requireView().findViewById<RecyclerView>(R.id.sortingRecyclerView)
        waitFor { grid.findViewHolderForAdapterPosition(1) != null }
        val first = grid.findViewHolderForAdapterPosition(0)!!.itemView
        val second = grid.findViewHolderForAdapterPosition(1)!!.itemView
        val down = SystemClock.uptimeMillis()
        val x = first.left + first.width / 2f
        val y = first.top + first.height / 2f
        touch(grid, MotionEvent.ACTION_DOWN, x, y, down)
        // The press is held for 700 ms of looper time before any move, so the grid sees a long
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // Ten steps, 200 ms apart, carry the pointer right by the distance from the first cell's
        // left edge to the second cell's right edge.
        for (i in 1..10) {
            // The dragged cell has to pass the far edge of the cell it takes the place of.
            touch(grid, MotionEvent.ACTION_MOVE, x + (second.right - first.left) * i / 10f, y, down)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        touch(grid, MotionEvent.ACTION_UP, x + second.right - first.left, y, down)
        idle()

        sorting.requireView().findViewById<View>(R.id.doneBtn).performClick()
        idle()
        // Done reorders ScanState.pages itself, so the first two pages swap.
        assertEquals(listOf(pages[1], pages[0], pages[2]), ScanState.pages)
        assertTrue(current() is EditingFragment)
        val reader = PdfReader(savePdf().path)
        // PDF page widths follow the page images' widths, now in the order 70, 60, 80.
        assertEquals(listOf(70f, 60f, 80f), (1..3).map { reader.getPageSize(it).width })
    }

    @Test
    fun previewShowsThePageAndGoesBack() {
        ScanState.pages.add(page("p.jpg"))
        val grid = open(R.id.sortingFragment).requireView().findViewById<RecyclerView>(R.id.sortingRecyclerView)
        waitFor { grid.findViewHolderForAdapterPosition(0) != null }
        // Tapping a page opens the preview, and its zoomable image must show the 60x80 page at
        // full size.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertEquals(R.id.previewFragment, nav.currentDestination?.id)
        val shown = (current().requireView().findViewById<ZoomageView>(R.id.iv).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        assertEquals(60 to 80, shown.width to shown.height)

        // The preview's back button returns to sorting.
        current().requireView().findViewById<View>(R.id.previewBackBtn).performClick()
        idle()
        assertEquals(R.id.sortingFragment, nav.currentDestination?.id)
    }
}
