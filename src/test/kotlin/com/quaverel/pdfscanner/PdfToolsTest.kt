/*
 * Drives the PDF tools of MainActivity through its navigation graph under Robolectric, using real
 * PDFs written with OpenPDF into the cache directory. start() gives the app all-files access,
 * launches the activity and clears the shared selection list, and each test builds its files
 * before navigating. Work that runs off the main thread is awaited by idleUntil, which alternates
 * idling the main looper with short real sleeps until a condition holds. The tests cover merging,
 * splitting, opening, recent-file recording, password unlocking and the screens' behaviour without
 * storage access or with a missing file.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.danjdt.pdfviewer.view.PdfViewerRecyclerView
import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.PrefsFlags
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PdfToolsTest {
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController

    @Before
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Registers an external storage directory so storage lookups in the app resolve to a real
        // path.
        ShadowEnvironment.addExternalDir("sdcard")
        // Maps the app's uid to its package, which the AppOps mode set next is keyed on.
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        // Grants all-files access; the no-access test later switches the same op to MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
        // selectedPdfList is shared static state, so entries from an earlier test would otherwise
        // appear in the merge screen.
        PrefsFlags.selectedPdfList.clear()
    }

    /**
     * Writes a PDF with one short paragraph per page. The page count equals pages, which the merge
     * test relies on: 2 + 3 pages must merge to 5.
     */
    private fun pdf(name: String, pages: Int) = File(activity.cacheDir, name).also { f ->
        val doc = Document()
        PdfWriter.getInstance(doc, FileOutputStream(f))
        doc.open()
        repeat(pages) { doc.newPage(); doc.add(Paragraph("page ${it + 1}")) }
        doc.close()
    }

    private fun pages(f: File) = PdfReader(f.absolutePath).numberOfPages

    /** Runs the main looper (and the waits of IO work) until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // There are up to 200 rounds of 50 ms looper time plus 10 ms real sleep. The sleep gives
        // background threads real time to finish, and the wait ends after about 10 s of looper
        // time.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Assumes the nav host's first child fragment is the viewer; the cast throws if another screen
     * is showing.
     */
    private fun viewer(): PdfViewFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as PdfViewFragment

    private fun open(file: File): PdfViewFragment {
        nav.navigate(R.id.pdfViewFragment, bundleOf("pdfPath" to file.absolutePath))
        // Returns either when the page list exists or when the password dialog is up, so locked
        // files can be opened with this helper too.
        idleUntil { viewer().pdfView != null || ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.unlockPassword) != null }
        return viewer()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun mergeNextJoinsTheChosenFilesAndOpensTheResult() {
        PrefsFlags.selectedPdfList.add(GrandModel(pdfPath = pdf("a.pdf", 2).absolutePath))
        PrefsFlags.selectedPdfList.add(GrandModel(pdfPath = pdf("b.pdf", 3).absolutePath))
        nav.navigate(R.id.mergeFragment)
        // The heading shows the selection count once the merge screen has read selectedPdfList.
        idleUntil { text(R.id.heading) == "2 Files Selected" }
        activity.findViewById<TextView>(R.id.btnNext).performClick()
        idleUntil { nav.currentDestination?.id == R.id.pdfViewFragment }
        // The merged file's path is read from the viewer destination's "pdfPath" argument, and its
        // 2 + 3 pages are counted.
        assertEquals(5, pages(File(nav.currentBackStackEntry!!.arguments!!.getString("pdfPath")!!)))
    }

    @Test
    fun mergeNextRefusesFewerThanTwoFiles() {
        PrefsFlags.selectedPdfList.add(GrandModel(pdfPath = pdf("a.pdf", 2).absolutePath))
        nav.navigate(R.id.mergeFragment)
        idleUntil { text(R.id.heading) == "1 Files Selected" }
        activity.findViewById<TextView>(R.id.btnNext).performClick()
        // With one file, Next must show a toast and leave navigation on the merge screen.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Please select more files to merge" }
        assertEquals(R.id.mergeFragment, nav.currentDestination?.id)
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp") // a phone-shaped screen, taller than one page
    fun viewerCountsPagesAndFollowsTheScroll() {
        // a scanned page (a red JPEG filling page 1), then a text page
        val jpg = ByteArrayOutputStream().also { out ->
            val img = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
            // Fills the whole 60×80 image with red so any point of the rendered page 1 should be
            // red.
            img.createGraphics().run { color = java.awt.Color.RED; fillRect(0, 0, 60, 80) }
            ImageIO.write(img, "jpg", out)
        }
        val file = File(activity.cacheDir, "scan.pdf")
        val doc = Document()
        PdfWriter.getInstance(doc, FileOutputStream(file))
        doc.open()
        // The image is scaled to the full page size and placed at the page's origin, covering page
        // 1 entirely.
        doc.add(Image.getInstance(jpg.toByteArray()).apply { scaleAbsolute(doc.pageSize.width, doc.pageSize.height); setAbsolutePosition(0f, 0f) })
        doc.newPage(); doc.add(Paragraph("page 2")); doc.close()
        val f = open(file)
        // Opening a file must record it at the head of the recent files.
        assertEquals(file.absolutePath, unnamed.FavAndRecentDb.getInstance(activity).getRecentFiles().first().filePath)
        assertEquals("1", text(R.id.tvPageCurrent))
        assertEquals("2", text(R.id.tvPageTotal))
        // RecyclerView binds rows lazily, so page 1's holder may appear only after layout.
        idleUntil { f.pdfView!!.findViewHolderForAdapterPosition(0) != null }
        val page = ((f.pdfView!!.findViewHolderForAdapterPosition(0)!!.itemView as ImageView).drawable as BitmapDrawable).bitmap
        val px = page.getPixel(page.width / 2, page.height / 2)
        // The thresholds allow for JPEG loss and rendering; the test checks mostly red, not exact
        // red.
        assertTrue(Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60)
        // Scrolls far past the end so the last page is on screen and the current-page label
        // follows it to "2".
        f.pdfView!!.scrollBy(0, 100000)
        idleUntil { text(R.id.tvPageCurrent) == "2" }
        assertEquals("2", text(R.id.tvPageTotal))
    }

    @Test
    fun viewerWithoutStorageAccessIsLeftWithoutACrash() {
        val app = activity.application
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Collects exceptions that reach the main thread instead of letting them end the run, so
        // the test can assert none happened.
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        nav.navigate(R.id.pdfViewFragment, bundleOf("pdfPath" to pdf("a.pdf", 1).absolutePath))
        // Without access the viewer must navigate away on its own.
        idleUntil { nav.currentDestination?.id != R.id.pdfViewFragment }
        // Runs an extra second of looper time so late callbacks from the closed viewer would fire
        // and be caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The original handler is restored before asserting so later tests get default crash
        // handling.
        main.uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun viewerOfAMissingFileGoesHomeAndLeavesNoViewerBehind() {
        nav.navigate(R.id.pdfViewFragment, bundleOf("pdfPath" to File(activity.cacheDir, "gone.pdf").absolutePath))
        idleUntil { nav.currentDestination?.id == R.id.homeFragment }
        assertEquals("File not found", ShadowToast.getTextOfLatestToast())
        // The home screen must not have the failed viewer beneath it on the back stack.
        assertNotEquals(R.id.pdfViewFragment, nav.previousBackStackEntry?.destination?.id)
    }

    @Test
    fun splitModeWritesTheChosenPagesToANewFile() {
        val src = pdf("doc.pdf", 3)
        val f = open(src)
        // Opens the viewer's popup menu. The row at index 0 is built from its adapter and its own
        // click handler is fired, which puts the viewer in split mode.
        activity.findViewById<View>(R.id.menu).performClick()
        val menu = f.popUpWindow.listView!!
        menu.adapter.getView(0, null, menu).performClick()
        val pages = f.pdfView!!
        // Positions 1 and 2 are the second and third pages, so the output is named
        // doc_split_2-3.pdf with one-based page numbers and has 2 pages.
        for (p in 1..2) {
            pages.scrollToPosition(p)
            idleUntil { pages.findViewHolderForAdapterPosition(p) != null }
            pages.findViewHolderForAdapterPosition(p)!!.itemView.performClick()
        }
        activity.findViewById<TextView>(R.id.btnNext).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "File split successfully" }
        assertEquals(2, pages(File(src.parentFile, "doc_split_2-3.pdf")))
    }

    @Test
    fun lockedFileOpensOnlyWithItsPassword() {
        val locked = File(activity.cacheDir, "locked.pdf")
        // protectPdf writes an encrypted copy of a 3-page file to locked and reports success as
        // true.
        assertTrue(Documentfunction.protectPdf(pdf("plain.pdf", 3), "secret", locked))
        assertEquals(true, Documentfunction.checkPdfProtectedOrNot(locked.absolutePath))
        val f = open(locked)
        // Types a password into the latest unlock dialog, taps OK and idles the looper, then
        // returns that dialog so its state can be checked.
        fun enter(password: String): Dialog {
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.unlockPassword).setText(password)
            dialog.findViewById<Button>(R.id.unlockOk).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return dialog
        }
        // An empty password leaves the same dialog showing.
        assertTrue(enter("").isShowing)
        val wrong = enter("guess")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        // A wrong password shows a toast and a fresh dialog, so the latest dialog is no longer the
        // one just used.
        assertFalse(wrong === ShadowDialog.getLatestDialog())
        enter("secret")
        idleUntil { f.pdfView != null }
        // Only the right password loads the pages, and the total shows all 3.
        assertEquals("3", text(R.id.tvPageTotal))
    }
}
