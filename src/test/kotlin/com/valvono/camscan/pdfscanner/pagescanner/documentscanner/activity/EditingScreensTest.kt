/*
 * Robolectric tests drive the page editor, the single-page viewer and the crop screen through real
 * clicks, dialogs and touch events. They then check the results on disk, in the Room database and
 * in each activity's result. Every page is a solid-colour JPEG made by image, so a single pixel
 * read back tells which page ended up where. Background loading and saving are awaited with
 * Old.waitFor. tearDown resets the shared editor lists and the database singleton after each test.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Native graphics mode gives bitmaps real pixel data, which the colour and dark-pixel checks below
 * read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditingScreensTest {
    @After
    fun tearDown() {
        // editingList and originalList are reached through the EditingDocs class rather than an
        // instance, so pages loaded in one test would still be there in the next unless cleared
        // here.
        EditingDocs.editingList.clear()
        EditingDocs.originalList.clear()
        Old.close()
    }

    /**
     * Fills a w×h bitmap with one colour and stores it as JPEG at quality 100 in the docs
     * directory. The default size is portrait 300×400. Because the page is one flat colour, a RED
     * page later reads as red above 200 and blue below 50 at any pixel.
     */
    private fun image(name: String, color: Int, w: Int = 300, h: Int = 400): File {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return Old.file(name).apply { outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
    }

    /**
     * Opens the editor on a red and a blue page and presses done once the pager shows both. It
     * checks that the "Create Folder" dialog appears, types the name and presses the given button,
     * then returns after the editor finishes. In the test below, BUTTON_POSITIVE yields a PDF
     * group and BUTTON_NEUTRAL an image group.
     */
    private fun editTwoPagesAndSave(button: Int, name: String): EditingDocs {
        val paths = arrayOf(image("p1.jpg", Color.RED).path, image("p2.jpg", Color.BLUE).path)
        val intent = Intent(Old.context, EditingDocs::class.java).putExtra("paths", paths)
        val editor = Robolectric.buildActivity(EditingDocs::class.java, intent).setup().get()
        // Pages load off the main thread, so the indicator is polled until it reads "Page 1 / 2"
        // before done is pressed.
        Old.waitFor("pages") { editor.findViewById<TextView>(R.id.page_indicator).text == "Page 1 / 2" }
        editor.findViewById<View>(R.id.done).performClick()
        // The dialog's full text list is the failure message, so a wrong dialog shows what it did
        // contain.
        assertTrue(Old.texts(Old.dialog.window!!.decorView).toString(), Old.texts(Old.dialog.window!!.decorView).contains("Create Folder"))
        Old.type(name)
        Old.dialog.getButton(button).performClick()
        Old.waitFor("saved") { editor.isFinishing }
        return editor
    }

    @Test
    fun editingTwoImagesSavesPdfGroupThenImageGroup() {
        editTwoPagesAndSave(DialogInterface.BUTTON_POSITIVE, "Scan")
        // The group id is made by the app, so it is found by is_pdf. This works only because
        // exactly one PDF group exists at this point.
        val pdfGroup = Old.db.query("SELECT group_id FROM groups WHERE is_pdf = 1", null).use { it.moveToFirst(); it.getString(0) }
        val group = Old.db.groupDao().getGroup(pdfGroup)!!
        assertEquals("Scan", group.name)
        // Two input images must give two PDF pages.
        PdfReader(group.pdfPath).use { assertEquals(2, it.numberOfPages) }
        // The shared page list is empty after a save, so the second edit below starts from only
        // its own two pages.
        assertTrue(EditingDocs.editingList.isEmpty())

        editTwoPagesAndSave(DialogInterface.BUTTON_NEUTRAL, "Photos")
        val imgGroup = Old.db.query("SELECT group_id FROM groups WHERE is_pdf = 0", null).use { it.moveToFirst(); it.getString(0) }
        val pages = Old.db.groupFileDao().getPaths(imgGroup)
        assertEquals(2, pages.size)
        // Page order is kept: the first stored path decodes to the red image and the second to the
        // blue one.
        assertTrue(BitmapFactory.decodeFile(pages[0]).getPixel(10, 10).let { Color.red(it) > 200 && Color.blue(it) < 50 })
        assertTrue(BitmapFactory.decodeFile(pages[1]).getPixel(10, 10).let { Color.blue(it) > 200 && Color.red(it) < 50 })
        assertEquals(2, Old.context.getSharedPreferences("docs_prefs", 0).getInt("preVal", 0))
    }

    @Test
    fun addingPagesToPdfAppendsThemAndReturnsOk() {
        // Old.file always writes its bytes, so an empty array is passed and PdfWriter then fills
        // the file with a one-page document holding one paragraph.
        val pdf = Old.file("old.pdf", ByteArray(0))
        Document().apply { PdfWriter.getInstance(this, pdf.outputStream()); open(); add(Paragraph("one")); close() }
        // With isAddMore, isPdf, idGroup and filePath set, pressing done appends to the existing
        // PDF without any naming dialog, which is why no dialog is answered below.
        val intent = Intent(Old.context, EditingDocs::class.java).putExtra("paths", arrayOf(image("n.jpg", Color.RED).path))
            .putExtra("isAddMore", true).putExtra("isPdf", true).putExtra("idGroup", "p").putExtra("filePath", pdf.path)
        val editor = Robolectric.buildActivity(EditingDocs::class.java, intent).setup().get()
        Old.waitFor("page") { editor.findViewById<TextView>(R.id.page_indicator).text == "Page 1 / 1" }
        editor.findViewById<View>(R.id.done).performClick()
        Old.waitFor("saved") { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // One original page plus one added image gives 2.
        PdfReader(pdf.path).use { assertEquals(2, it.numberOfPages) }
    }

    @Test
    fun dateStampAndSignatureAreFlattenedOnDone() {
        val page = image("page.jpg", Color.WHITE)
        // The viewer needs a group and a file row for the page; the file id "f" matches the ids
        // extra.
        Old.db.groupDao().insert(Groups("g", "G", page.path, "1", false, null))
        Old.db.groupFileDao().insert(GroupFiles("f", page.path, "g"))
        val intent = Intent(Old.context, ActivityShowSingleDoc::class.java).putExtra("paths", page.path).putExtra("ids", "f")
        val controller = Robolectric.buildActivity(ActivityShowSingleDoc::class.java, intent).setup()
        val doc = controller.get()

        doc.findViewById<View>(R.id.date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at 0, so 4 is May.
            updateDate(2024, 4, 17)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the work posted by the date dialog's callback before the signature step begins.
        shadowOf(Looper.getMainLooper()).idle()

        doc.findViewById<View>(R.id.sign).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The signature pad sits somewhere inside the dialog's view tree, so findPad searches it.
        val pad = findPad(Old.dialog.window!!.decorView)!!
        val t = SystemClock.uptimeMillis()
        // One DOWN at (10,10), twenty MOVEs of +10 px x and +5 px y, and an UP at (210,110) draw a
        // single stroke about 200 px long across the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        for (i in 1..20) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10f + i * 10, 10f + i * 5, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 210f, 110f, 0))
        Old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Result, finishing and the saved file are checked right after the click with no wait, so
        // flattening the date and signature into page.jpg must finish within the click.
        doc.findViewById<View>(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(doc).resultCode)
        assertTrue(doc.isFinishing)
        val saved = BitmapFactory.decodeFile(page.path)
        var dark = 0
        // Samples every second pixel in both directions and counts those with red below 128. The
        // page was pure white (red 255), so each dark sample comes from the ink or the date text,
        // and more than 50 are required.
        for (x in 0 until saved.width step 2) for (y in 0 until saved.height step 2) if (Color.red(saved.getPixel(x, y)) < 128) dark++
        assertTrue("ink and date in the page: $dark", dark > 50)
    }

    @Test
    fun drawingOnTheSignaturePadHoldsThePagerStill() {
        // One white page suffices, because only the pager's swipe state is checked.
        val intent = Intent(Old.context, EditingDocs::class.java).putExtra("paths", arrayOf(image("s.jpg", Color.WHITE).path))
        val editor = Robolectric.buildActivity(EditingDocs::class.java, intent).setup().get()
        val pager = editor.findViewById<ViewPager2>(R.id.viewpager_2)
        editor.findViewById<View>(R.id.sign).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pad = findPad(Old.dialog.window!!.decorView)!!
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // While a stroke is under way the pager must not take the touch as a page swipe; ACTION_UP
        // turns paging back on.
        assertFalse(pager.isUserInputEnabled)
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100f, 50f, 0))
        assertTrue(pager.isUserInputEnabled)
    }

    @Test
    fun galleryRetakeReplacesTheCurrentPage() {
        val paths = arrayOf(image("r1.jpg", Color.RED).path, image("r2.jpg", Color.BLUE).path)
        val editor = Robolectric.buildActivity(EditingDocs::class.java, Intent(Old.context, EditingDocs::class.java).putExtra("paths", paths)).setup().get()
        Old.waitFor("pages") { editor.findViewById<TextView>(R.id.page_indicator).text == "Page 1 / 2" }
        // Moving to page 2 first makes it the page that retake replaces.
        editor.findViewById<ViewPager2>(R.id.viewpager_2).currentItem = 1
        // Grants the permissions up front so retake goes straight to its choice dialog.
        shadowOf(editor.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        editor.findViewById<View>(R.id.retake).performClick()
        // List position 1 is the gallery choice, whose pick request is captured and answered next.
        Old.dialog.listView.performItemClick(null, 1, 1)
        val pick = shadowOf(editor).nextStartedActivityForResult
        // Answers the pick with a green image's file URI as the result data, as a gallery pick
        // returns it.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("g.jpg", Color.GREEN))))
        // Page 2 turns green while page 1 stays red and the count stays 2, so retake replaced the
        // page rather than inserting one.
        Old.waitFor("retaken") { Color.green(EditingDocs.editingList[1].bitmap.getPixel(10, 10)) > 200 }
        assertEquals("Page 2 / 2", editor.findViewById<TextView>(R.id.page_indicator).text)
        assertEquals(2, EditingDocs.editingList.size)
        assertTrue(Color.red(EditingDocs.editingList[0].bitmap.getPixel(10, 10)) > 200)
    }

    private fun indicator(editor: EditingDocs) = editor.findViewById<TextView>(R.id.page_indicator).text.toString()

    /** Opens the filter panel and returns the first sample (the unfiltered page) once it is shown. */
    private fun firstFilterSample(editor: EditingDocs): Bitmap {
        // The filter list fills asynchronously, so this waits until the list is visible and has at
        // least one child.
        editor.findViewById<View>(R.id.filter).performClick()
        val samples = editor.findViewById<RecyclerView>(R.id.recycler_filters)
        Old.waitFor("filter samples") { samples.visibility == View.VISIBLE && samples.childCount > 0 }
        return (samples.getChildAt(0).findViewById<ImageView>(R.id.filter_image).drawable as BitmapDrawable).bitmap
    }

    @Test
    fun cameraPageAddedLeavesFiltersOnTheShownPage() {
        // five pages: more than the pager keeps built around page 1, so adding one lays out no new page
        val paths = (1..5).map { image("f$it.jpg", if (it == 1) Color.RED else Color.GRAY).path }.toTypedArray()
        val editor = Robolectric.buildActivity(EditingDocs::class.java, Intent(Old.context, EditingDocs::class.java).putExtra("paths", paths)).setup().get()
        Old.waitFor("pages") { indicator(editor) == "Page 1 / 5" }
        // Only the camera permission is granted, which is enough for the camera choice used here.
        shadowOf(editor.application).grantPermissions(Manifest.permission.CAMERA)
        editor.findViewById<View>(R.id.add_more).performClick()
        // Position 0 is the camera choice; the capture request it starts is captured and answered
        // below.
        Old.dialog.listView.performItemClick(null, 0, 0)
        val shot = shadowOf(editor).nextStartedActivityForResult
        // The camera result carries no data, and the new page is read from the file at
        // FileUtils.tempPath. A green 400×300 landscape image is therefore written there before
        // the result is delivered.
        image(File(FileUtils.tempPath!!).name, Color.GREEN, 400, 300)
        shadowOf(editor).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        // Adding is done once the latest dialog is no longer showing.
        Old.waitFor("added") { !ShadowDialog.getLatestDialog().isShowing }
        val sample = firstFilterSample(editor)
        // The sample must still come from the red page 1, not the green page just added, even
        // though the page count has grown to 6.
        assertEquals(75, sample.width)
        assertTrue(Color.red(sample.getPixel(10, 10)) > 200)
        assertEquals("Page 1 / 6", indicator(editor))
    }

    @Test
    fun recreatedEditorKeepsItsPagesOnce() {
        val paths = arrayOf(image("o1.jpg", Color.RED).path, image("o2.jpg", Color.BLUE).path)
        val controller = Robolectric.buildActivity(EditingDocs::class.java, Intent(Old.context, EditingDocs::class.java).putExtra("paths", paths)).setup()
        Old.waitFor("pages") { indicator(controller.get()) == "Page 1 / 2" }
        controller.get().findViewById<ViewPager2>(R.id.viewpager_2).currentItem = 1
        // recreate destroys and rebuilds the activity with its saved state, while editingList,
        // held on the class, survives it.
        controller.recreate()
        val editor = controller.get()
        // Waits until no dialog belonging to the new activity instance is showing, so its reload
        // has settled.
        Old.waitFor("settled") { ShadowDialog.getShownDialogs().none { it.ownerActivity == editor && it.isShowing } }
        // Two, not four: the rebuilt editor must not append the intent's paths again to the pages
        // it still holds.
        assertEquals(2, EditingDocs.editingList.size)
        // The current page (2, blue) is restored, and the filter sample follows that page rather
        // than page 1.
        assertEquals("Page 2 / 2", indicator(editor))
        assertTrue(Color.blue(firstFilterSample(editor).getPixel(10, 10)) > 200)
    }

    /**
     * Depth-first search of the view tree for the first CaptureSignatureView, giving null when
     * there is none.
     */
    private fun findPad(v: View): CaptureSignatureView? =
        v as? CaptureSignatureView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPad(g.getChildAt(it)) } }

    @Test
    fun croppingReturnsTheNewFile() {
        val src = image("crop.jpg", Color.GREEN, 200, 100)
        // file_path names the image to crop, and done is pressed without moving the crop frame.
        val crop = Robolectric.buildActivity(ActivityCropping::class.java, Intent(Old.context, ActivityCropping::class.java).putExtra("file_path", src.path)).setup().get()
        crop.findViewById<View>(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        val out = File(shadowOf(crop).resultIntent.getStringExtra("new_uri")!!)
        // The crop goes to a new file whose path comes back in new_uri, and the source path is
        // left as it was.
        assertTrue(out.exists() && out.path != src.path)
        // The untouched frame keeps the source's full 200 px width.
        assertEquals(200, BitmapFactory.decodeFile(out.path).width)
    }
}
