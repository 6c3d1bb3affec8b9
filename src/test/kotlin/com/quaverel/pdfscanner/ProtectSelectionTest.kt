/*
 * Tests the protect list and the file chooser of MainActivity under Robolectric, with PDFs written
 * into the public Downloads directory. Files are registered in the MediaIndex provider, which
 * start() installs and empties before each test. start() also resets the static lists and the
 * MyDocumentFragment singleton that screens share across tests. The chooser is reached as My files
 * reaches it: pending items and the merge flag are put on that singleton before navigating. list()
 * and idleUntil wait for rows and results produced off the main thread.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.lists.MediaIndex
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.MyDocumentFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProtectSelectionTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController
    /**
     * Returns the public Downloads directory, creating it if needed, each time it is read.
     */
    private val dir get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    @Before
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        ShadowEnvironment.addExternalDir("sdcard")
        // Maps the pdf extension to application/pdf so type lookups by extension find the test
        // files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // Installs the MediaIndex provider under the "media" authority, and the next line empties
        // its files table.
        Robolectric.setupContentProvider(MediaIndex::class.java, "media")
        MediaIndex.db.delete("files", null, null)
        // These companion lists and the singleton survive between tests in one process, so each is
        // reset here.
        ProtectedFragment.allPdfs.clear()
        SelectionFragment.sharedItems.clear()
        MyDocumentFragment.instance = null
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
    }

    private fun pdf(name: String, pages: Int) = File(dir, name).also { f ->
        val doc = Document()
        // Compression is off and each page holds the page label 200 times, making the files larger
        // than single-word pages.
        PdfWriter.getInstance(doc, FileOutputStream(f)).setCompressionLevel(0)
        doc.open()
        repeat(pages) { doc.newPage(); doc.add(Paragraph("page ${it + 1} ".repeat(200))) }
        doc.close()
    }

    /**
     * Allows 300 rounds of 50 ms looper time plus a 10 ms real sleep.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Waits until n row views are attached; childCount counts laid-out children, not adapter
     * items.
     */
    private fun list(id: Int, n: Int): RecyclerView {
        idleUntil { activity.findViewById<RecyclerView>(id)?.childCount == n }
        return activity.findViewById(id)
    }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun protectListWritesACopyThatOpensOnlyWithThePassword() {
        // Registering the file in MediaIndex is what makes it appear in the protect list.
        val src = pdf("report.pdf", 2).also { MediaIndex.register(it.path) }
        nav.navigate(R.id.protectedFragment)
        val rows = list(R.id.pdfRecyclerView, 1)
        assertEquals("Files(1)", text(R.id.fileCountText))
        rows.getChildAt(0).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.unlockPassword) != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.unlockPassword).setText("secret")
        dialog.findViewById<Button>(R.id.unlockOk).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.protected_done_pdf) }
        // The copy is named from the source's base name plus "_protected", beside the source.
        val locked = File(dir, "report_protected.pdf")
        assertEquals(true, Documentfunction.checkPdfProtectedOrNot(locked.path))
        assertEquals(2, PdfReader(locked.path, "secret".toByteArray()).numberOfPages)
        // fail() throws AssertionError, which is not an Exception, so it escapes the catch if
        // opening without the password succeeds.
        try { PdfReader(locked.path); fail() } catch (_: Exception) {}
        // The source must stay unencrypted with its 2 pages.
        assertEquals(2, PdfReader(src.path).numberOfPages)
    }

    @Test
    fun protectListLongPressCountsTheSelection() {
        listOf("a.pdf", "b.pdf").forEach { MediaIndex.register(pdf(it, 3).path) }
        nav.navigate(R.id.protectedFragment)
        val rows = list(R.id.pdfRecyclerView, 2)
        // The long press starts selection with row 0, and the later tap on row 1 adds it, giving a
        // count of 2.
        rows.getChildAt(0).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        rows.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 file selected", text(R.id.titleText))
    }

    /** Opens the chooser as My files does after the picker, in merge or split mode, with [files]. */
    private fun openChooser(merge: Boolean, vararg files: File) {
        // getInstance returns the singleton that start() reset to null. Setting isMergeMode and
        // adding pendingItems before navigating is what fills the chooser's rows.
        MyDocumentFragment.getInstance().apply { isMergeMode = merge }.pendingItems.addAll(files.map { GrandModel(pdfPath = it.path) })
        nav.navigate(R.id.selectionFragment)
    }

    @Test
    fun chooserMergeModeCountsTheCheckedFilesAndNeedsTwo() {
        openChooser(true, pdf("a.pdf", 1), pdf("b.pdf", 1))
        val rows = list(R.id.recyclerView, 2)
        // Ticks one checkbox; Next with one ticked file must be refused.
        rows.getChildAt(0).findViewById<android.view.View>(R.id.itemCheck).performClick()
        activity.findViewById<TextView>(R.id.btnNext).performClick()
        assertEquals("Select min 2 pdf files", ShadowToast.getTextOfLatestToast())
        rows.getChildAt(1).findViewById<android.view.View>(R.id.itemCheck).performClick()
        assertEquals("2 file selected", text(R.id.heading))
        // Tapping both rows unticks them, so the heading falls back to "No file selected".
        rows.getChildAt(0).performClick()
        rows.getChildAt(1).performClick()
        assertEquals("No file selected", text(R.id.heading))
    }

    @Test
    fun chooserRefusesToSplitALargeFile() {
        // setLength makes a sparse file of 210 × 1024 × 1024 = 220,200,960 bytes without writing
        // content. The size alone must trigger the refusal.
        val big = File(dir, "huge.pdf").also { RandomAccessFile(it, "rw").use { f -> f.setLength(210L * 1024 * 1024) } }
        openChooser(false, big)
        list(R.id.recyclerView, 1).getChildAt(0).performClick()
        assertEquals("Can't split large file", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chooserSplitsATappedFileAndClosesItsDialogs() {
        openChooser(false, pdf("doc.pdf", 2))
        list(R.id.recyclerView, 1).getChildAt(0).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "File split successfully" }
        // After the split, no dialog the chooser opened may still be showing.
        assertEquals(emptyList<android.app.Dialog>(), ShadowDialog.getShownDialogs().filter { it.isShowing })
    }

    @Test
    fun protectSearchListsEachHitOnce() {
        listOf("bee.pdf", "cat.pdf").forEach { MediaIndex.register(pdf(it, 3).path) }
        nav.navigate(R.id.protectedFragment)
        list(R.id.pdfRecyclerView, 2)
        // Pausing and resuming the activity must not attach a second search watcher; the last
        // assertion counts them.
        controller.pause().resume()
        activity.findViewById<android.view.View>(R.id.searchButton).performClick()
        activity.findViewById<EditText>(R.id.searchEditText).setText("bee")
        val hits = list(R.id.searchRecyclerView, 1)
        // Real time passes and the looper is drained so that late search results would arrive
        // before the hits are counted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, hits.adapter!!.itemCount)
        assertEquals(1, shadowOf(activity.findViewById<EditText>(R.id.searchEditText)).watchers.count { it is unnamed.ProtectSearchWatcher })
    }
}
