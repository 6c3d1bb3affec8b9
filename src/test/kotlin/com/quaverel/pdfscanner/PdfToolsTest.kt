package com.quaverel.pdfscanner.presentation.fragments

import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.danjdt.pdfviewer.view.PdfViewerRecyclerView
import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.PrefsFlags
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PdfToolsTest {
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController

    @Before
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
        PrefsFlags.selectedPdfList.clear()
    }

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
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun viewer(): PdfViewFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as PdfViewFragment

    private fun open(file: File): PdfViewFragment {
        nav.navigate(R.id.pdfViewFragment, bundleOf("pdfPath" to file.absolutePath))
        idleUntil { viewer().pdfView != null || ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.unlockPassword) != null }
        return viewer()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun mergeNextJoinsTheChosenFilesAndOpensTheResult() {
        PrefsFlags.selectedPdfList.add(GrandModel(pdfPath = pdf("a.pdf", 2).absolutePath))
        PrefsFlags.selectedPdfList.add(GrandModel(pdfPath = pdf("b.pdf", 3).absolutePath))
        nav.navigate(R.id.mergeFragment)
        idleUntil { text(R.id.heading) == "2 Files Selected" }
        activity.findViewById<TextView>(R.id.btnNext).performClick()
        idleUntil { nav.currentDestination?.id == R.id.pdfViewFragment }
        assertEquals(5, pages(File(nav.currentBackStackEntry!!.arguments!!.getString("pdfPath")!!)))
    }

    @Test
    fun mergeNextRefusesFewerThanTwoFiles() {
        PrefsFlags.selectedPdfList.add(GrandModel(pdfPath = pdf("a.pdf", 2).absolutePath))
        nav.navigate(R.id.mergeFragment)
        idleUntil { text(R.id.heading) == "1 Files Selected" }
        activity.findViewById<TextView>(R.id.btnNext).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Please select more files to merge" }
        assertEquals(R.id.mergeFragment, nav.currentDestination?.id)
    }

    @Test
    fun viewerCountsPagesAndFollowsTheScroll() {
        val file = pdf("three.pdf", 3)
        val f = open(file)
        assertEquals(file.absolutePath, unnamed.FavAndRecentDb.getInstance(activity).getRecentFiles().first().filePath)
        assertEquals("1", text(R.id.tvPageCurrent))
        assertEquals("3", text(R.id.tvPageTotal))
        f.pdfView!!.scrollToPosition(2)
        idleUntil { text(R.id.tvPageCurrent) != "1" }
        assertEquals("3", text(R.id.tvPageTotal))
    }

    @Test
    fun splitModeWritesTheChosenPagesToANewFile() {
        val src = pdf("doc.pdf", 3)
        val f = open(src)
        activity.findViewById<View>(R.id.menu).performClick()
        val menu = f.popUpWindow.listView!!
        menu.adapter.getView(0, null, menu).performClick()
        val pages = f.pdfView!!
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
        assertTrue(Documentfunction.protectPdf(pdf("plain.pdf", 3), "secret", locked))
        assertEquals(true, Documentfunction.checkPdfProtectedOrNot(locked.absolutePath))
        val f = open(locked)
        fun enter(password: String): Dialog {
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.unlockPassword).setText(password)
            dialog.findViewById<Button>(R.id.unlockOk).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return dialog
        }
        assertTrue(enter("").isShowing)
        val wrong = enter("guess")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertFalse(wrong === ShadowDialog.getLatestDialog())
        enter("secret")
        idleUntil { f.pdfView != null }
        assertEquals("3", text(R.id.tvPageTotal))
    }
}
