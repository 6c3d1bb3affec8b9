/*
 * Tests the page editor reached through MainActivity's navigation graph. It covers the bitmap
 * filter functions, the filter screen, the signature, text, OCR, smudge-paint and sticker tools,
 * and the PDF saved from the pages. Pages are JPEG files in filesDir, added to the static
 * ScanState.pages list. @Before empties that list and resets EditingFragment's static page
 * position and PDF flag, so no test sees another's pages. openEditor builds MainActivity with a
 * fragment factory that swaps any fragment it cannot create for an empty one, then navigates to
 * the editor, and tool() opens a bottom-bar tool by its position. Background work is awaited by
 * waitFor, which alternates looper idling with real sleeps.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lowagie.text.pdf.PRStream
import com.lowagie.text.pdf.PdfName
import com.lowagie.text.pdf.PdfReader
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.database.StickerImageModel
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.stickerView.StickerImageView
import com.quaverel.pdfscanner.stickerView.StickerTextView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ScanState

/**
 * NATIVE graphics mode makes Bitmap and Canvas do real pixel work, which the pixel checks rely on.
 * The fixed 360x640dp xhdpi screen keeps view sizes and touch coordinates the same from run to
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Set by openEditor. The helpers that read nav, host or controller throw if openEditor has not
     * run first.
     */
    private lateinit var nav: NavController
    private lateinit var host: NavHostFragment
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun clear() {
        // These statics outlive a single test. folderName also fixes the file savedPages reads,
        // PDF/EditTest.pdf.
        ScanState.pages.clear()
        ScanState.folderName = "EditTest"
        EditingFragment.pagePosition = 0
        EditingFragment.newPdfCreated = false
    }

    /**
     * Moves the main looper's clock on 50 ms and runs the tasks that fall due in that window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Polls up to 300 times, at 20 ms of real sleep per round, so at least 6 s of wall time pass
     * before it gives up. The real sleep gives background threads time to run, and the idle
     * delivers what they post to the main thread. A final false fails with "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(300) { if (done()) return; idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }

    /** Until the splash screen (the start destination) is in the build, it opens as an empty screen. */
    private class StartFallback : FragmentFactory() {
        /**
         * When the default factory throws InstantiationException, a plain Fragment is returned
         * instead, so activity setup does not fail.
         */
        override fun instantiate(loader: ClassLoader, name: String): Fragment =
            try { super.instantiate(loader, name) } catch (e: Fragment.InstantiationException) { Fragment() }
    }

    /**
     * The nav host's primary navigation fragment is the current destination; the !! fails the test
     * if none is set yet.
     */
    private fun current(): Fragment = host.childFragmentManager.primaryNavigationFragment!!
    private fun view(id: Int): View = current().requireView().findViewById(id)

    /** The editor opened on the scan's pages, as the gallery import does. */
    private fun openEditor() {
        // The factory has to be in place before setup() creates the fragments, so the activity is
        // built, the factory set, and only then set up.
        controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().supportFragmentManager.fragmentFactory = StartFallback()
        val activity = controller.setup().get()
        host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        nav = host.navController
        // The pages are already in ScanState.pages, so the editor opens on them.
        nav.navigate(R.id.action_galleryFragment_to_editingFragment)
        idle()
    }

    /**
     * Scrolling first makes sure the holder at this position is bound before it is clicked; 500 ms
     * of looper time then let the tool open. In these tests 1 opens filters, 2 smudge paint, 3
     * signature, 4 OCR and 6 text.
     */
    private fun tool(position: Int) {
        val bar = view(R.id.bottomRecycler) as RecyclerView
        bar.scrollToPosition(position)
        idle()
        bar.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Writes a white w x h page, plus whatever draw adds, as a JPEG at quality 95. The nanoTime
     * name gives successive pages their own files. The model is appended to ScanState.pages and
     * returned, so a caller can change its fields before opening the editor.
     */
    private fun page(w: Int = 600, h: Int = 800, draw: (Canvas) -> Unit = {}): WholeProjectModel {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); draw(this) }
        val file = File(app.filesDir, "page${System.nanoTime()}.jpg")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return WholeProjectModel(filePath = file.path).also { ScanState.pages.add(it) }
    }

    /**
     * Sends one gesture. The first point is DOWN, the last is UP and any in between are MOVE, 10
     * ms apart, all with the same down time. With a single point only DOWN is sent, because the
     * when checks 0 first. Callers repeat the last point so the UP lands where the final MOVE did.
     */
    private fun drag(v: View, vararg points: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, x, y, 0))
        }
        idle()
    }

    /** Waits until [preview] (the filter preview) shows its page dark (the preview load is done before the screen closes). */
    private fun waitForDarkPreview(preview: ImageView = view(R.id.imageView) as ImageView) {
        // Reads the centre pixel of the shown bitmap, where red below 50 counts as dark. A
        // drawable that is not a BitmapDrawable keeps the check false, and the wait goes on.
        waitFor { (preview.drawable as? BitmapDrawable)?.bitmap?.let { Color.red(it.getPixel(it.width / 2, it.height / 2)) < 50 } == true }
    }

    /** Saves the pages as a PDF and gives each PDF page's image. */
    private fun savedPages(): List<Bitmap> {
        // Save sets EditingFragment.newPdfCreated once the PDF is written. Each page is then read
        // through the first XObject in its resources, and that stream's raw bytes go to
        // BitmapFactory, which works when the image is stored as a JPEG stream.
        view(R.id.saveBtn).performClick()
        waitFor { EditingFragment.newPdfCreated }
        val reader = PdfReader(File(app.filesDir, "PDF/EditTest.pdf").path)
        return (1..reader.numberOfPages).map { n ->
            val xobjects = reader.getPageN(n).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT)
            val bytes = PdfReader.getStreamBytesRaw(PdfReader.getPdfObject(xobjects.get(xobjects.keys.first())) as PRStream)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    /**
     * Counts pixels with red below 100 on every second row and column, so about a quarter of all
     * pixels are sampled. For example, an all-dark 600x800 page gives 300 x 400 = 120000.
     */
    private fun darkPixels(b: Bitmap) = (0 until b.height step 2).sumOf { y -> (0 until b.width step 2).count { x -> Color.red(b.getPixel(x, y)) < 100 } }

    @Test
    fun filtersChangePixelsAsTheirNamesSay() {
        // Two pixels: a strongly coloured (10,200,60) and a light grey (200,200,200). invert2 must
        // give 255 minus each channel: 245, 55 and 195.
        val src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.rgb(10, 200, 60)); setPixel(1, 0, Color.rgb(200, 200, 200)) }
        assertEquals(Color.rgb(245, 55, 195), Documentfunction.invert2(src).getPixel(0, 0))
        val grey = Documentfunction.toBlackWhite3(src).getPixel(0, 0)
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey))
        for (bw in listOf(Documentfunction.selfFilter(src), Documentfunction.blackAndWhite4(src)))
            for (x in 0..1) assertTrue(bw.getPixel(x, 0) == Color.BLACK || bw.getPixel(x, 0) == Color.WHITE)
        assertEquals(Color.WHITE, Documentfunction.whiteFilter2(src).getPixel(1, 0))
        assertTrue(Documentfunction.isColoredImage(src))
        // Filter 0 hands back the very same bitmap. The next check shows that none of the filters
        // above changed src in place.
        assertEquals(src, Documentfunction.setFilter(0, src))
        assertEquals(Color.rgb(10, 200, 60), src.getPixel(0, 0))
    }

    @Test
    fun filterChosenOnTheFilterScreenIsKeptAndShownInThePager() {
        // Two pages, so a filter on the first can be checked not to reach the second.
        page(); page()
        openEditor()
        tool(1)
        val list = view(R.id.filterRecyclerView) as RecyclerView
        // The page counter is set once the thumbnails and the preview are made.
        waitFor { list.adapter!!.itemCount == 11 && (view(R.id.countingTxtView) as TextView).text == "1" }
        // Position 10 is the last of the 11 filter cells, and it has to be scrolled into view
        // before its holder exists.
        list.scrollToPosition(10)
        idle()
        list.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        // The preview shows the inverted page: white paper turns black.
        waitForDarkPreview()
        view(R.id.doneBtn).performClick()
        waitFor { current() is EditingFragment }
        // Only the page on screen, index 0, takes the filter; the second page stays at 0.
        assertEquals(10, ScanState.pages[0].filterPosition)
        assertEquals(0, ScanState.pages[1].filterPosition)
        // The pager's first page view is found by its tag "view0", and its main image must show
        // the dark, filtered page too.
        waitForDarkPreview(view(R.id.viewPager).findViewWithTag<View>("view0").findViewById(R.id.mainImage))
    }

    /** Opens the filter screen on the pages and waits until its thumbnails and first preview are made; gives the preview. */
    private fun openFilters(): ImageView {
        openEditor()
        tool(1)
        val list = view(R.id.filterRecyclerView) as RecyclerView
        waitFor { list.adapter!!.itemCount == 11 && (view(R.id.countingTxtView) as TextView).text == "1" }
        return view(R.id.imageView) as ImageView
    }

    @Test
    fun filterResultShownWhenThePageChangesIsReleasedOnlyOnceReplaced() {
        page()
        // The second page opens with B&W 4, made after the first page's result is let go.
        page(1200, 1600).filterPosition = 5
        val preview = openFilters()
        // After a touch (to pan or zoom) the preview shows the next filter result itself, not a scaled copy.
        drag(preview, 300f to 300f, 320f to 320f)
        val list = view(R.id.filterRecyclerView) as RecyclerView
        list.scrollToPosition(10)
        idle()
        list.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        waitForDarkPreview()
        // Holds the inverted result now on screen. After moving right it must be recycled, yet the
        // drawable left on screen must not hold a recycled bitmap.
        val inverted = (preview.drawable as BitmapDrawable).bitmap
        view(R.id.rightMove).performClick()
        waitFor { inverted.isRecycled }
        assertFalse((preview.drawable as? BitmapDrawable)?.bitmap?.isRecycled == true)
    }

    @Test
    fun quickPageChangesOnTheFilterScreenEndOnTheCurrentPage() {
        page()
        // A large dark page of noise: slow to load.
        val random = java.util.Random(1)
        // The noise comes from a fixed seed, so every run draws the same 2048x2048 page.
        page(2048, 2048) { it.drawBitmap(Bitmap.createBitmap(IntArray(2048 * 2048) { random.nextInt(100) * 0x10101 or Color.BLACK }, 2048, 2048, Bitmap.Config.ARGB_8888), 0f, 0f, null) }
        val preview = openFilters()
        view(R.id.rightMove).performClick()
        Thread.sleep(15) // the large second page is loading
        view(R.id.leftMove).performClick()
        // Whichever load would end last, the first page (white paper) is shown under the counter "1".
        repeat(100) { idle(); Thread.sleep(20) }
        // The counter and the centre pixel must agree on the first page. Red above 200 is the
        // white paper, not the dark noise page.
        assertEquals("1", (view(R.id.countingTxtView) as TextView).text)
        val shown = (preview.drawable as BitmapDrawable).bitmap
        assertTrue(Color.red(shown.getPixel(shown.width / 2, shown.height / 2)) > 200)
    }

    @Test
    fun applyToAllGivesTheChosenFilterToEveryPage() {
        page(); page()
        openEditor()
        tool(1)
        val list = view(R.id.filterRecyclerView) as RecyclerView
        waitFor { list.adapter!!.itemCount == 11 && (view(R.id.countingTxtView) as TextView).text == "1" }
        // Position 2 is already bound without scrolling, unlike position 10.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // B&W 1 on blank paper (nothing above its mean brightness) gives black.
        waitForDarkPreview()
        // Apply to all is pressed before Done, and then both pages must carry filter 2.
        view(R.id.applyToAllImages).performClick()
        view(R.id.doneBtn).performClick()
        waitFor { current() is EditingFragment }
        assertEquals(listOf(2, 2), ScanState.pages.map { it.filterPosition })
    }

    @Test
    fun signatureLandsOnThePageAndPdfHasAPagePerImage() {
        page(); page()
        openEditor()
        tool(3)
        // The pad is fetched before the first add. Adding while the pad is empty must stay on
        // SignatureFragment and show a toast.
        val pad = view(R.id.signatureCanvas)
        view(R.id.addBtn).performClick()
        assertTrue(current() is SignatureFragment)
        assertEquals(app.getString(R.string.pleaseaddsignature), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A four-point stroke across the pad; the second add must then return to the editor with
        // one sticker in the holder.
        drag(pad, 50f to 100f, 200f to 150f, 400f to 120f, 600f to 200f)
        view(R.id.addBtn).performClick()
        waitFor { current() is EditingFragment && (view(R.id.stickerHolder) as FrameLayout).childCount == 1 }
        assertEquals(1, ScanState.pages[0].stickerImageView.size)
        val images = savedPages()
        // Each page image becomes its own PDF page. The first keeps page()'s 600-pixel width and
        // shows the signature as more than 20 sampled dark pixels, and the untouched second page
        // has none.
        assertEquals(2, images.size)
        assertEquals(600, images[0].width)
        assertTrue(darkPixels(images[0]) > 20)
        assertEquals(0, darkPixels(images[1]))
    }

    @Test
    fun textToolPutsATextStickerOnThePageAndIntoThePdf() {
        page()
        openEditor()
        tool(6)
        // The text tool opens an AlertDialog whose custom view is an EditText; its positive button
        // adds the text as a sticker.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("HELLO")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("HELLO", ((view(R.id.stickerHolder) as FrameLayout).getChildAt(0) as StickerTextView).text)
        assertEquals("HELLO", ScanState.pages[0].stickerTextView.single().text)
        // The single page saved to the PDF must show the text as dark pixels.
        assertTrue(darkPixels(savedPages().single()) > 50)
    }

    @Test
    fun ocrReadsThePrintedWordAndCopiesIt() {
        // HELLO in 120 px black text at (60, 400) on the white page.
        page { it.drawText("HELLO", 60f, 400f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 120f; color = Color.BLACK }) }
        openEditor()
        tool(4)
        val text = view(R.id.ocrText) as TextView
        // The reading is done in the background, so the test waits for the text to be set. The
        // message given to assertTrue shows what was read if HELLO is missing.
        waitFor { text.text.isNotEmpty() }
        assertTrue(text.text.toString(), text.text.contains("HELLO"))
        view(R.id.copy).performClick()
        // Copy must put exactly the shown text into the clipboard's first item.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(text.text.toString(), clip.getItemAt(0).text.toString())
    }

    @Test
    fun ocrOfAPageThatDoesNotDecodeSaysSoAndClosesItsDialog() {
        // page() has already added the model, so the file is overwritten afterwards: the page
        // exists but cannot be decoded as an image.
        File(page().filePath).writeText("not an image")
        openEditor()
        tool(4)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.some_error_occured) }
        // Along with the error toast, the most recent dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun ocrScreenRecreatedWhileReadingTakesTheResultQuietly() {
        page()
        openEditor()
        tool(4)
        // Turning the device: the screen is made anew while the first reading still runs.
        host = controller.recreate().get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val text = view(R.id.ocrText) as TextView
        // The blank page yields no text, so the new screen must show text_not_found.
        waitFor { text.text.toString() == app.getString(R.string.text_not_found) }
        // Extra looper time lets the first reading's late result arrive. The test only requires
        // that nothing throws while it does.
        repeat(50) { idle(); Thread.sleep(20) }
    }

    @Test
    fun smudgePaintIsSavedIntoThePage() {
        val p = page()
        openEditor()
        tool(2)
        val pad = view(R.id.freeStyleCanvasPad)
        waitFor { pad.width > 0 }
        // After drawRect, a drag from the pad's top-left corner to its bottom-right one is
        // expected to paint the area. darkPixels samples a quarter of the pixels, so more than
        // width x height / 8 means over half the samples are dark.
        view(R.id.drawRect).performClick()
        drag(pad, 0f to 0f, pad.width.toFloat() to pad.height.toFloat(), pad.width.toFloat() to pad.height.toFloat())
        view(R.id.doneBtn).performClick()
        // Done writes the painted page to cropFilePath, so a non-empty path marks the save.
        waitFor { current() is EditingFragment && p.cropFilePath.isNotEmpty() }
        val out = BitmapFactory.decodeFile(p.cropFilePath)
        assertTrue(darkPixels(out) > out.width * out.height / 8)
    }

    @Test
    fun stickerMovesAndDeletes() {
        // A 30x10 JPEG used as the image of a signature sticker at 0, 0.
        val signature = File(app.filesDir, "sig.jpg").apply {
            outputStream().use { Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val model = StickerImageModel(0, 0, signature.path)
        page().stickerImageView = listOf(model)
        openEditor()
        val holder = view(R.id.stickerHolder) as FrameLayout
        val sticker = holder.getChildAt(0) as StickerImageView
        // The drag goes from (100,100) to (180,160), a shift of (80,60). From its start at 0, 0,
        // the sticker must end at x=80 and y=60, within half a pixel.
        drag(sticker, 100f to 100f, 150f to 130f, 180f to 160f, 180f to 160f)
        assertEquals(80f, sticker.x, 0.5f)
        assertEquals(60f, sticker.y, 0.5f)
        // Delete removes the view and marks the model as deleted. The page's list must hold no
        // sticker that is not marked deleted.
        sticker.iv_delete.performClick()
        idle()
        assertEquals(0, holder.childCount)
        assertTrue(model.isDeleted)
        assertFalse(ScanState.pages[0].stickerImageView.any { !it.isDeleted })
    }
}
