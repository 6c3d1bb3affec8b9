/*
 * Robolectric tests cover the group list in MainActivity, the page grid in ActivityShowFiles,
 * renaming from the PDF viewer, the purchase dialog and the splash screen's purge of swiped
 * groups. Data is seeded straight into the Room database and the docs directory through Old. The
 * screens are then driven by clicks, a long press and a direct swipe callback. Each effect is
 * checked both on screen and in the database or on disk, and Old.waitFor covers the asynchronous
 * steps.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import com.android.billingclient.api.BillingClient
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.AdapterMainGroups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.SwipingGroups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppPreferences
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppState
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.GroupSwipeCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.ProductFactory
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroupsScreensTest {
    /**
     * A getter, not a stored value, so each use goes through MyDatabase.getInstance and never
     * holds a database closed by an earlier tearDown.
     */
    private val db get() = Old.db

    @After
    fun tearDown() = Old.close()

    /**
     * Reads the name of each laid-out row in screen order; rows not attached as children are not
     * seen.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.g_name).text.toString() }

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun groupsListShowsGroupsInSavedOrder() {
        Old.imageGroup("a", "Beta", 1000, 1)
        Old.imageGroup("b", "Alpha", 3000, 1)
        Old.imageGroup("c", "Gamma", 2000, 1)
        // Written before MainActivity starts so the list is built with it. With recordOrder 3 the
        // rows come out by name (Alpha, Beta, Gamma), not by their dates 3000, 1000, 2000.
        AppPreferences.getInstance(Old.context).edit().putInt("recordOrder", 3).commit()
        val rv = startMain().findViewById<RecyclerView>(R.id.recyclerview)
        Old.waitFor("rows") { rv.childCount == 3 }
        assertEquals(listOf("Alpha", "Beta", "Gamma"), names(rv))
        rv.getChildAt(0).performClick()
        // Tapping a row starts ActivityShowFiles for a result with request code 321, passing the
        // group's id as idGroup and its name as names.
        val open = shadowOf(rv.context as MainActivity).nextStartedActivityForResult
        assertEquals(ActivityShowFiles::class.java.name, open.intent.component!!.className)
        assertEquals("b" to "Alpha", open.intent.getStringExtra("idGroup") to open.intent.getStringExtra("names"))
        assertEquals(321, open.requestCode)
    }

    @Test
    fun emptyListShowsNoScanState() {
        val main = startMain()
        Old.waitFor("empty state") { main.findViewById<TextView>(R.id.no_scan_text_old).visibility == android.view.View.VISIBLE }
    }

    @Test
    fun renameAndDeleteWithUndo() {
        Old.imageGroup("a", "First", 1000, 1)
        val pages = Old.imageGroup("b", "Second", 2000, 2)
        val main = startMain()
        val rv = main.findViewById<RecyclerView>(R.id.recyclerview)
        Old.waitFor("rows") { rv.childCount == 2 }
        // With no recordOrder saved, Second (date 2000) lists above First (1000).
        assertEquals(listOf("Second", "First"), names(rv))

        // Row 1 is First, group a.
        rv.getChildAt(1).findViewById<TextView>(R.id.g_rename).performClick()
        Old.type("Renamed")
        Old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Old.waitFor("rename") { db.groupDao().getGroup("a")?.name == "Renamed" }
        Old.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Group Renamed" }
        Old.waitFor("renamed row") { names(rv).contains("Renamed") }

        val adapter = rv.adapter as AdapterMainGroups
        // The swipe callback is called directly instead of through a touch gesture. A left swipe
        // records group b in the swiping-groups table and hides its row, and Undo removes the
        // record and brings the row back.
        GroupSwipeCallback(adapter).onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        assertEquals(listOf("b"), db.swipingGroupDao().getGroupNames())
        Old.waitFor("swiped row hidden") { rv.childCount == 1 }
        // Undo is found by its text anywhere in the activity window, not inside a dialog.
        Old.find(main.window.decorView, "Undo")!!.performClick()
        Old.waitFor("undo") { rv.childCount == 2 }
        assertTrue(db.swipingGroupDao().getGroupNames().isEmpty())

        // After undo, row 0 is Second, group b, again.
        rv.getChildAt(0).findViewById<TextView>(R.id.g_delete).performClick()
        assertEquals("Item will be deleted", (Old.find(Old.dialog.window!!.decorView, "Item will be deleted") as TextView).text)
        Old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming removes the group row, its file rows and its page files on disk.
        Old.waitFor("group and its files deleted") { db.groupDao().getGroup("b") == null && pages.none { it.exists() } }
        assertTrue(db.groupFileDao().getPaths("b").isEmpty())
    }

    @Test
    fun groupScreenShowsPagesDeletesSelectedAndRenames() {
        val pages = Old.imageGroup("g", "Receipts", 1000, 3)
        val intent = Intent(Old.context, ActivityShowFiles::class.java).putExtra("idGroup", "g").putExtra("icon", pages[0].path).putExtra("names", "Receipts")
        val screen = Robolectric.buildActivity(ActivityShowFiles::class.java, intent).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerview)
        Old.waitFor("pages") { rv.childCount == 3 }
        assertEquals("Receipts", screen.findViewById<TextView>(R.id.titile_t).text)
        // A plain tap outside selection mode opens the tapped page, passing its path in paths.
        rv.getChildAt(2).performClick()
        assertEquals(pages[2].path, shadowOf(screen).nextStartedActivity.getStringExtra("paths"))

        val cell = rv.getChildAt(0)
        // A long press is a DOWN at the cell centre, then looper time past the long-press timeout
        // plus 100 ms, then an UP. This enters selection mode with that one page selected.
        val x = cell.left + cell.width / 2f
        val y = cell.top + cell.height / 2f
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 Selected", screen.findViewById<TextView>(R.id.titile_t).text)
        // In selection mode a plain tap adds a page to the selection instead of opening it.
        rv.getChildAt(1).performClick()
        assertEquals("2 Selected", screen.findViewById<TextView>(R.id.titile_t).text)

        screen.findViewById<TextView>(R.id.delete_multiple).performClick()
        Old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting pages 0 and 1 leaves one file row and removes both files, while page 2 stays on
        // disk.
        Old.waitFor("pages deleted") { db.groupFileDao().getPaths("g").size == 1 }
        assertFalse(pages[0].exists() || pages[1].exists())
        assertTrue(pages[2].exists())
        // The group's icon was page 0, so after the delete it moves to the remaining page 2.
        Old.waitFor("icon moved") { db.groupDao().getGroup("g")?.icon == pages[2].path }
        Old.waitFor("grid") { rv.childCount == 1 }

        screen.findViewById<TextView>(R.id.rename).performClick()
        Old.type("Bills")
        Old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Old.waitFor("title") { screen.findViewById<TextView>(R.id.titile_t).text == "Bills" }
        assertEquals("Bills", db.groupDao().getGroup("g")?.name)
        assertEquals("Group Renamed", ShadowToast.getTextOfLatestToast())
        screen.findViewById<TextView>(R.id.rename).performClick()
        // Reopening rename shows the current name already filled in.
        assertEquals("Bills", Old.editText(Old.dialog.window!!.decorView)!!.text.toString())
    }

    @Test
    fun purchaseDialogAsksBillingAndOnlyABillingPurchaseMakesPremium() {
        // Registers the lifetime product the dialog offers; no purchase is set yet, so the first
        // attempt must fail.
        BillingClient.setTestProduct(ProductFactory.LIFETIME, BillingClient.ProductType.INAPP, null, "$9.99")
        val main = startMain()
        val fab = main.findViewById<View>(R.id.purchase_fab)
        // Opens the purchase dialog from the given view and confirms it, idling the looper after
        // each step so billing callbacks run.
        fun buy(from: Int) {
            main.findViewById<View>(from).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            Old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        buy(R.id.purchase_fab)
        // Without a billing purchase the user stays non-premium and the purchase button stays
        // visible.
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast())
        assertFalse(AppState.isPremium)
        assertEquals(View.VISIBLE, fab.visibility)

        BillingClient.setTestPurchase(ProductFactory.LIFETIME)
        buy(R.id.purchase)
        // The count is still 1, from the failure toast of the first attempt, so a successful
        // purchase shows no toast of its own.
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(AppState.isPremium)
        assertEquals(View.GONE, fab.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.purchase).visibility)
        // isPremium is global state, so it is reset here so later tests do not start as premium.
        AppState.isPremium = false
    }

    @Test
    fun splashPurgesSwipedGroupsAndTheirFilesThenOpensMain() {
        val swipedPages = Old.imageGroup("img", "Images", 1000, 2)
        val kept = Old.imageGroup("keep", "Kept", 2000, 1)
        val pdf = Old.file("doc.pdf")
        // A PDF group has a null icon and points at its PDF file.
        db.groupDao().insert(Groups("pdf", "Pdf", null, "3000", true, pdf.path))
        // Groups img and pdf are marked as swiped; keep is not.
        db.swipingGroupDao().insert(SwipingGroups("img"))
        db.swipingGroupDao().insert(SwipingGroups("pdf"))

        // Setting up the splash purges the marked groups, their files and their marks, while the
        // unmarked group and its page survive.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Old.waitFor("purge") { db.groupDao().getGroup("img") == null && db.groupDao().getGroup("pdf") == null }
        Old.waitFor("swiped marks cleared") { db.swipingGroupDao().getGroupNames().isEmpty() }
        assertTrue(swipedPages.none { it.exists() } && !pdf.exists())
        assertTrue(kept[0].exists())
        assertEquals("Kept", db.groupDao().getGroup("keep")?.name)

        // Nothing is started at once; MainActivity opens only after looper time moves on, here by
        // 6 seconds, and the splash finishes.
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun renameFromPdfViewer() {
        // PdfRenderer cannot open a file under Robolectric at SDK 35, so the viewer is opened on a PDF no longer on disk
        val pdf = java.io.File(Old.context.filesDir, "gone.pdf")
        // The group's PDF path points at a file that does not exist.
        Old.db.groupDao().insert(Groups("p", "Contract", null, "1", true, pdf.path))
        val intent = Intent(Old.context, ActivityPdfViewer::class.java).putExtra("filePath", pdf.path).putExtra("idGroup", "p").putExtra("names", "Contract")
        val viewer = Robolectric.buildActivity(ActivityPdfViewer::class.java, intent).setup().get()
        viewer.findViewById<View>(R.id.rename).performClick()
        Old.type("Lease")
        Old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toolbar title changes along with the stored name.
        Old.waitFor("title") { viewer.findViewById<TextView>(R.id.mtitle).text == "Lease" }
        assertEquals("Lease", Old.db.groupDao().getGroup("p")?.name)
        assertEquals("Group Renamed", ShadowToast.getTextOfLatestToast())
        viewer.findViewById<View>(R.id.rename).performClick()
        assertEquals("Lease", Old.editText(Old.dialog.window!!.decorView)!!.text.toString())
    }
}
