/*
 * Robolectric tests of the PDF lists in MainActivity: Downloads, the Recent and Favourite home
 * tabs, and the recents page. The tests cover sort, search, rename, delete, favourite, split,
 * share and lock. setUp() starts each test from an empty state: a mounted external storage, a PDF
 * MIME mapping and the MediaIndex provider with its table emptied. It also clears the favourite
 * and recent tables and the app's static lists before building a new activity. Each test writes
 * real PDFs with the com.lowagie writer and registers them in MediaIndex so the app's media
 * queries return them. It then navigates with the NavController and polls with waitFor, because
 * the lists fill asynchronously. Assertions read row names, dialogs through ShadowDialog, toasts,
 * and the files on disk.
 */
package com.quaverel.pdfscanner.lists

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.database.FavouriteTable
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.DownloadsFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.FavouriteFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.HomeFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.RecentFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File
import java.time.Duration
import java.io.FileOutputStream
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
import unnamed.AllPdfAdapter
import unnamed.AppState
import unnamed.FavAndRecentDatabase
import unnamed.FavAndRecentDb

@RunWith(RobolectricTestRunner::class)
class FileListsTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter: every use calls getInstance again, after setUp has cleared the tables.
     */
    private val db get() = FavAndRecentDb.getInstance(app)
    /**
     * The public Downloads folder under the external root added in setUp. The tests expect PDFs
     * here and in its subfolders to be listed, and PDFs elsewhere to be left out.
     */
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    private lateinit var activity: MainActivity
    /**
     * Getters, so both follow the nav host after every navigation. screen is the nav host's
     * primary child fragment, which is the screen now shown.
     */
    private val nav get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    @Before
    fun setUp() {
        // Gives Environment a mounted external root, so the public directories resolve to writable
        // folders.
        ShadowEnvironment.addExternalDir("sdcard")
        // Robolectric's MimeTypeMap has no mappings by default, so without this a .pdf extension
        // resolves to no type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // Registers MediaIndex under the authority media, the MediaStore authority, so the app's
        // MediaStore queries are answered from its table.
        Robolectric.setupContentProvider(MediaIndex::class.java, "media")
        // The table lives in a companion object and outlives each test, so earlier tests' paths
        // are removed here.
        MediaIndex.db.delete("files", null, null)
        FavAndRecentDatabase.getInstance(app).clearAllTables()
        // The app keeps these lists and the flag in static state across tests in the same process.
        // They are reset before the activity is built so its first screen starts from nothing.
        DownloadsFragment.allPdfs.clear()
        RecentFragment.recentFiles.clear()
        FavouriteFragment.allPdfList.clear()
        AppState.recentVisitedBefore = false
        // Built last, after all state is reset.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A real PDF of [pages] pages, big enough (over 3 KiB) for the Downloads scan, registered with the media index. */
    private fun pdf(dir: File, name: String, pages: Int = 2, lastModified: Long = 0): File {
        val file = File(dir.apply { mkdirs() }, name)
        val doc = Document()
        // Compression level 0 keeps the text uncompressed, so file size grows with the page count.
        // sortOrdersByNameDateAndSize relies on this for its size order.
        PdfWriter.getInstance(doc, FileOutputStream(file)).setCompressionLevel(0)
        doc.open()
        repeat(pages) {
            // newPage only goes between pages, so pages = 1 gives exactly one page and pages = 3
            // gives three.
            if (it > 0) doc.newPage()
            doc.add(Paragraph("$name page ${it + 1} ".repeat(200)))
        }
        doc.close()
        // 0 leaves the write time as it is. The sort test passes explicit times so its date order
        // is fixed.
        if (lastModified > 0) file.setLastModified(lastModified)
        // MediaIndex returns only registered paths, so a file that skips this step is invisible to
        // the app even though it exists on disk.
        MediaIndex.register(file.path)
        return file
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 300 rounds. Each round advances the main looper by 20 ms of fake time, checks the
        // condition, then sleeps 10 ms of real time so background threads can progress. That is
        // roughly 3 s of real time before failing with the label.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    private fun open(destination: Int) {
        // Navigates, then drains the looper so the fragment and its views exist before any lookup.
        nav.navigate(destination)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only attached children are read, so rows not laid out are not counted.
     */
    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.itemName).text.toString() }

    /**
     * Both must equal n: the data has reached the adapter, and that many rows have been laid out.
     */
    private fun RecyclerView.ready(n: Int) = adapter?.itemCount == n && childCount == n

    /** Opens Downloads and returns its list once it shows [n] rows. */
    private fun downloadsList(n: Int): RecyclerView {
        open(R.id.downloadsFragment)
        return activity.findViewById<RecyclerView>(R.id.rvAllPdf).also { list -> waitFor("$n rows") { list.ready(n) } }
    }

    private fun click(v: View) {
        v.performClick()
        // 600 ms of fake time lets delayed and posted work started by the tap run, such as a
        // dialog opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * The action sheet is the latest dialog shown. The !! makes a missing button fail at once.
     */
    private fun sheetButton(id: Int) = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<TextView>(id)!!

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** How many times [list]'s rows are told to change while [action] runs and its searches settle. */
    private fun changes(list: RecyclerView, action: () -> Unit): Int {
        var n = 0
        // Counts only onChanged, the full data-set notification, not item-range notifications.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { n++ } })
        action()
        // After the first change, 300 ms of real time plus a looper drain give any late second
        // search result the chance to arrive and be counted.
        waitFor("a change") { n > 0 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return n
    }

    @Test
    fun downloadsListsThePdfsInTheDownloadFolder() {
        // a and b (in a subfolder) are inside Downloads. c is in Documents, and tiny.pdf is
        // registered but far too small. Exactly 2 rows are therefore expected.
        pdf(downloads, "a.pdf")
        pdf(File(downloads, "sub"), "b.pdf")
        pdf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "c.pdf")
        File(downloads, "tiny.pdf").apply { writeText("%PDF-1.4") }.also { MediaIndex.register(it.path) }
        val list = downloadsList(2)
        assertEquals(setOf("a.pdf", "b.pdf"), list.names().toSet())
        assertEquals("Files(2)", activity.findViewById<TextView>(R.id.tvFileCount).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        // a tap opens the viewer (another part's screen, checked by its id)
        val b = list.names().indexOf("b.pdf")
        click(list.getChildAt(b))
        // The tapped row's index is recorded as lastOpenedPosition.
        assertEquals(b, DownloadsFragment.lastOpenedPosition)
        assertEquals(R.id.pdfViewFragment, nav.graph.findNode(R.id.downloadsFragment)!!.getAction(R.id.action_downloadsFragment_to_pdfViewFragment)!!.destinationId)
    }

    @Test
    fun emptyListsShowTheEmptyViews() {
        // With no files at all, Downloads shows its empty text and image and hides the grid
        // toggle. The recents page shows its no-data text and hides its list.
        open(R.id.downloadsFragment)
        waitFor("empty downloads") { activity.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivEmpty).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivGridToggle).visibility)
        open(R.id.viewAllRecentFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoRecentData).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rvRecents).visibility)
    }

    @Test
    fun sortOrdersByNameDateAndSize() {
        // The values make the orders differ. By size, a (3 pages) > c (2) > b (1). By date, b
        // (3,000,000) is newest, then c, then a. By name, a < b < c.
        pdf(downloads, "b.pdf", pages = 1, lastModified = 3_000_000L)
        pdf(downloads, "a.pdf", pages = 3, lastModified = 1_000_000L)
        pdf(downloads, "c.pdf", pages = 2, lastModified = 2_000_000L)
        val list = downloadsList(3)
        // the default order "fd": largest first
        assertEquals(listOf("a.pdf", "c.pdf", "b.pdf"), list.names())
        // Each pair is a sort-dialog item index and the row order expected after picking it. 5
        // gives a, b, c. Both 0 and 3 give b, c, a, which is newest first and also smallest first.
        for ((item, order) in listOf(5 to listOf("a.pdf", "b.pdf", "c.pdf"), 0 to listOf("b.pdf", "c.pdf", "a.pdf"), 3 to listOf("b.pdf", "c.pdf", "a.pdf"))) {
            click(activity.findViewById(R.id.btnSort))
            // A null view is accepted: the item is picked by position.
            dialog().listView.performItemClick(null, item, item.toLong())
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(order, list.names())
        }
        // The last pick, item 3, is saved as fa under the sorting key.
        assertEquals("fa", app.getSharedPreferences("MyDocumentScanner", 0).getString("sorting", null))
    }

    @Test
    fun renameAndDeleteChangeTheFileAndTheRows() {
        val a = pdf(downloads, "a.pdf")
        // Marked as a favourite first, so the rename must move the favourite entry to the new
        // path.
        db.insertFav(FavouriteTable(filePath = a.path))
        val list = downloadsList(1)
        click(list.getChildAt(0).findViewById(R.id.itemMenu))
        click(sheetButton(R.id.btn_rename))
        // The field is found by walking the dialog's view tree. The name is typed without an
        // extension, and the file ends up as report.pdf.
        findEdit(dialog().window!!.decorView)!!.setText("report")
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        val renamed = File(downloads, "report.pdf")
        waitFor("renamed row") { list.names() == listOf("report.pdf") }
        assertFalse(a.exists())
        assertTrue(renamed.exists())
        assertTrue(db.isFavourite(renamed.path))
        click(list.getChildAt(0).findViewById(R.id.itemMenu))
        click(sheetButton(R.id.btn_delete))
        // Delete asks for confirmation. After it, both the file and its favourite entry must be
        // gone.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitFor("no rows") { list.adapter?.itemCount == 0 }
        assertFalse(renamed.exists())
        assertFalse(db.isFavourite(renamed.path))
    }

    /**
     * Depth-first search that returns the first EditText, or null when the tree has none.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun favouriteToggleAddsAndRemoves() {
        val a = pdf(downloads, "a.pdf")
        val list = downloadsList(1)
        click(list.getChildAt(0).findViewById(R.id.itemMenu))
        val fav = sheetButton(R.id.btn_fav)
        // The label is polled because it is filled in after opening. It names the action the
        // button will take.
        waitFor("label") { fav.text == "Add to Favourite" }
        click(fav)
        waitFor("added") { fav.text == "Remove from Favourite" }
        assertTrue(db.isFavourite(a.path))
        // The sheet is dismissed by hand before leaving Downloads.
        ShadowDialog.getLatestDialog().dismiss()
        open(R.id.homeFragment)
        // Page 2 of the home pager is where FavouriteFragment appears.
        activity.findViewById<ViewPager2>(R.id.myViewPager).currentItem = 2
        // A lambda, because the fragment and its list only exist once the page has been shown.
        val favList = { FavouriteFragment.instance?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        waitFor("favourite row") { favList()?.ready(1) == true }
        click(favList()!!.getChildAt(0).findViewById(R.id.itemMenu))
        click(sheetButton(R.id.btn_fav))
        waitFor("favourite removed") { favList()?.adapter?.itemCount == 0 }
        assertFalse(db.isFavourite(a.path))
    }

    @Test
    fun splitWritesOnePdfPerPage() {
        val a = pdf(downloads, "a.pdf", pages = 3)
        val list = downloadsList(1)
        click(list.getChildAt(0).findViewById(R.id.itemMenu))
        click(sheetButton(R.id.btn_split))
        // The parts are named after the source with suffixes _1 to _3, in the same folder.
        val parts = (1..3).map { File(downloads, "a_$it.pdf") }
        waitFor("three parts") { parts.all { it.exists() } }
        // A file can exist before it is complete, so each part must open and report exactly one
        // page. A read error counts as not yet.
        waitFor("written") { runCatching { parts.all { PdfReader(it.path).run { numberOfPages.also { close() } } == 1 } }.getOrDefault(false) }
        // The source file stays in place after the split.
        assertTrue(a.exists())
        click(list.getChildAt(0).findViewById(R.id.itemMenu))
        click(sheetButton(R.id.btn_share))
        // Share starts a chooser. Its EXTRA_INTENT carries the SEND intent with the PDF type.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
    }

    @Test
    fun aSplitOfAnUnreadablePdfClosesItsDialogAndSaysSo() {
        // A header plus 4000 filler bytes: large enough to be listed but not a readable PDF. It is
        // registered directly because pdf() would write a valid file.
        File(downloads.apply { mkdirs() }, "broken.pdf").apply { writeText("%PDF-1.4 " + "x".repeat(4000)) }.also { MediaIndex.register(it.path) }
        val list = downloadsList(1)
        click(list.getChildAt(0).findViewById(R.id.itemMenu))
        click(sheetButton(R.id.btn_split))
        waitFor("failure told") { ShadowToast.getTextOfLatestToast() == "Splitting failed" }
        // No progress dialog may be left showing after the failure toast.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().none { it.isShowing })
    }

    @Test
    fun aPdfOpenedIsListedInRecents() {
        val a = pdf(downloads, "a.pdf")
        val b = pdf(downloads, "b.pdf")
        db.addRecent(a.path)
        db.addRecent(b.path)
        // A recent entry whose file does not exist must be left out of the list.
        db.addRecent(File(downloads, "gone.pdf").path)
        open(R.id.viewAllRecentFragment)
        val all = activity.findViewById<RecyclerView>(R.id.rvRecents)
        waitFor("two recents") { all.ready(2) }
        // Newest added first. After the page has been shown, the database no longer returns the
        // missing path either.
        assertEquals(listOf("b.pdf", "a.pdf"), all.names())
        assertEquals(listOf(b.path, a.path), db.getRecentFiles().map { it.filePath })
        open(R.id.homeFragment)
        // Page 3 of the home pager holds RecentFragment.
        activity.findViewById<ViewPager2>(R.id.myViewPager).currentItem = 3
        waitFor("recent tab rows") { RecentFragment.instance?.binding?.recyclerView?.ready(2) == true }
        assertEquals("Recent Files(2)", RecentFragment.instance!!.binding!!.recentCountText.text.toString())
    }

    @Test
    fun favouritesMergeTitleCountsTheTappedRows() {
        listOf("a.pdf", "b.pdf").forEach { db.insertFav(FavouriteTable(filePath = pdf(downloads, it).path)) }
        open(R.id.homeFragment)
        val home = (screen as HomeFragment).getBinding()
        home.myViewPager.currentItem = 2
        val rows = { FavouriteFragment.instance?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        waitFor("two favourites") { rows()?.ready(2) == true }
        // Merge mode turns row taps into selection, and the title counts the selected rows.
        click(home.btnMerge)
        click(rows()!!.getChildAt(0))
        click(rows()!!.getChildAt(1))
        assertEquals("2 file selected", home.tvTitle.text.toString())
        // One row is deselected. Select all then brings the count back to 2, and the adapter's
        // selected list holds positions 0 and 1 in order.
        click(rows()!!.getChildAt(1))
        click(home.btnSelectAll)
        assertEquals("2 file selected", home.tvTitle.text.toString())
        assertEquals(listOf(0, 1), (rows()!!.adapter as AllPdfAdapter).selected)
    }

    @Test
    fun theRecentTabListsItsFilesAgainAfterTheViewer() {
        // Both files go into recents. b is kept so it can be deleted while the viewer is open.
        val b = listOf("a.pdf", "b.pdf").map { pdf(downloads, it).also { f -> db.addRecent(f.path) } }[1]
        open(R.id.homeFragment)
        (screen as HomeFragment).getBinding().myTab.getTabAt(3)!!.select()
        val rows = { RecentFragment.instance?.binding?.recyclerView }
        waitFor("two recents") { rows()?.ready(2) == true }
        click(rows()!!.getChildAt(rows()!!.names().indexOf("a.pdf")))
        assertEquals(R.id.pdfViewFragment, nav.currentDestination!!.id)
        // Deleted while away, so the recreated Recent page must list only a.pdf.
        b.delete()
        // back on Home (at its first tab), then the Recent tab again: its page is made anew
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        (screen as HomeFragment).getBinding().myTab.getTabAt(3)!!.select()
        waitFor("the recent row again") { rows()?.ready(1) == true }
        assertEquals(listOf("a.pdf"), rows()!!.names())
    }

    @Test
    fun theRecentTabShownAgainSearchesOncePerChange() {
        listOf("a.pdf", "b.pdf").forEach { db.addRecent(pdf(downloads, it).path) }
        open(R.id.homeFragment)
        val tabs = (screen as HomeFragment).getBinding().myTab
        // Leaving the Recent tab and coming back reattaches its page. A query must still change
        // the search list once, not once for each time the page was shown.
        tabs.getTabAt(3)!!.select()
        waitFor("two recents") { RecentFragment.instance?.binding?.recyclerView?.ready(2) == true }
        tabs.getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        tabs.getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val recent = RecentFragment.instance!!.binding!!
        click(recent.searchButton)
        recent.searchInput.setText("a")
        waitFor("a hit") { recent.searchRecyclerView.adapter?.itemCount == 1 }
        assertEquals(1, changes(recent.searchRecyclerView) { recent.searchInput.setText("b") })
    }

    @Test
    fun lockOnADownloadsRowNeedsThePasswordAndUnlockUndoesIt() {
        val a = pdf(downloads, "a.pdf")
        val list = downloadsList(1)
        // Each call opens the row menu, picks Lock, waits for the password dialog and submits the
        // given password. The same action locks an open file and unlocks a protected one.
        val lockUnlock = { password: String ->
            click(list.getChildAt(0).findViewById(R.id.itemMenu))
            click(sheetButton(R.id.btn_lock))
            waitFor("password dialog") { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.unlockPassword) != null }
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.unlockPassword).setText(password)
            click(ShadowDialog.getLatestDialog().findViewById(R.id.unlockOk))
        }
        lockUnlock("secret")
        waitFor("locked") { ShadowToast.getTextOfLatestToast() == "File locked" }
        assertEquals(true, Documentfunction.checkPdfProtectedOrNot(a.path))
        // Opening with the password proves the file was encrypted with it, and it keeps its 2
        // pages.
        assertEquals(2, PdfReader(a.path, "secret".toByteArray()).numberOfPages)
        // A wrong password on a locked file is refused, and the file stays protected.
        lockUnlock("guess")
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Wrong password" }
        assertEquals(true, Documentfunction.checkPdfProtectedOrNot(a.path))
        lockUnlock("secret")
        waitFor("unlocked") { ShadowToast.getTextOfLatestToast() == "File unlocked" }
        // After unlocking, the file opens without a password.
        assertEquals(2, PdfReader(a.path).numberOfPages)
    }

    @Test
    fun oneDownloadsSearchGivesEachHitOnce() {
        // The query is lowercase and the name is uppercase, so the match must ignore case.
        listOf("D2.pdf", "other.pdf").forEach { pdf(downloads, it) }
        downloadsList(2)
        click(activity.findViewById(R.id.btnSearch))
        // typing, then the keyboard's search key: two searches under way at once
        val edit = activity.findViewById<EditText>(R.id.etSearch)
        // Text change plus the search key start two searches at once. Only one row is allowed in
        // the end.
        edit.setText("d2")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val hits = activity.findViewById<RecyclerView>(R.id.rvSearch)
        waitFor("a hit") { (hits.adapter?.itemCount ?: 0) > 0 }
        // The extra wait lets the slower search finish too, so a duplicate row would be counted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, hits.adapter!!.itemCount)
    }

    @Test
    fun backFromTheViewerDownloadsListsNewPdfsAndSearchesOncePerChange() {
        pdf(downloads, "a.pdf")
        click(downloadsList(1).getChildAt(0))
        assertEquals(R.id.pdfViewFragment, nav.currentDestination!!.id)
        // Created while the viewer is open, so Downloads must list it on return without a new
        // navigation.
        pdf(downloads, "b.pdf")
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the pdf added meanwhile") { activity.findViewById<RecyclerView>(R.id.rvAllPdf).ready(2) }
        click(activity.findViewById(R.id.btnSearch))
        val edit = activity.findViewById<EditText>(R.id.etSearch)
        edit.setText("a")
        val hits = activity.findViewById<RecyclerView>(R.id.rvSearch)
        waitFor("a hit") { hits.adapter?.itemCount == 1 }
        // Exactly one full list change per query after returning from the viewer.
        assertEquals(1, changes(hits) { edit.setText("b") })
    }
}
