/*
 * Runs the home screen of a document scanner, listing scanned groups in a RecyclerView fed by a
 * GroupViewModel LiveData observer, and routing adapter, dialog and ad callbacks back into the
 * view model and the shared helpers of its base activity. A long press switches the list into a
 * multi-selection mode: swiping is detached, the normal toolbar, ad banner and capture buttons are
 * hidden, and delete, share and select-all controls appear. Leaving that mode always goes through
 * setSelectionMode(false), enableSwipe() and showHideViews(false), in that order. Ad state is held
 * in isAdLoaded and decides whether the banner may reappear when selection mode ends.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.AdapterMainGroups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsLogger
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppPreferences
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppState
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.GroupSwipeCallback
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.RecyclerItemTouchListener
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models.GroupViewModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models.factory.GroupViewModelFactory
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogDeleteAlert
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogExitConfirm
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogPurchase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogRename
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogSorting
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ads.MainInterstitial

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.ContentFrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the listener for the group adapter, the delete, rename and sorting dialogs
 * and the interstitial, so each of those reports back through the overrides below.
 */
class MainActivity :
    BaseActivity(),
    AdapterMainGroups.AdapterMainListener,
    DialogDeleteAlert.DeleteListener,
    DialogRename.RenameListener,
    DialogSorting.OrderListener,
    MainInterstitial.MainAdListener {

    private lateinit var viewModelGroup: GroupViewModel
    private lateinit var mainAdapter: AdapterMainGroups
    /**
     * Built in onCreate and detached during selection mode so that swipe gestures cannot act while
     * items are being picked.
     */
    lateinit var swipeHelper: ItemTouchHelper
    lateinit var mainInterstitial: MainInterstitial
    /**
     * Replaced on each non-null emission from the view model. It stays null until the first one,
     * so the !! reads below throw until the list has arrived.
     */
    private var listGroups: ArrayList<Groups>? = null
    /**
     * Set by the interstitial callbacks, and read by showHideViews so that leaving selection mode
     * only reveals the ad banner when an ad is ready.
     */
    private var isAdLoaded = false

    private var drawerOpen = false
    /**
     * Passed as the request code when a group is opened.
     */
    private val resultCodeShowFiles = 321
    /**
     * Sorting mode read from preferences under "recordOrder" (default 1) and handed to the view
     * model factory.
     */
    private var order = 1

    companion object {
        /**
         * Shared across instances through the companion object. The long-press handler ignores
         * presses while it is false.
         */
        var foreground: Boolean = true
    }

    private fun killActivity() {
        finish()
    }

    /**
     * Reattaches the swipe helper that the long-press handler removed by attaching it to null.
     */
    fun enableSwipe() {
        swipeHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerview))
    }

    /**
     * The rename runs on the IO dispatcher. The toast is posted back on the main thread only when
     * the view model reports a non-zero row count, so a rename that matched no row finishes
     * silently.
     */
    override fun renamed(idGroup: String, newName: String) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                val rowsAffected = viewModelGroup.renameGroup(idGroup, newName)
                if (rowsAffected != 0) {
                    withContext(Dispatchers.Main) {
                        showToast("Group Renamed")
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * true switches the toolbar to selection mode; false restores it. In the restored state the ad
     * banner returns only if isAdLoaded is set, and the purchase button only for non-premium
     * users.
     */
    fun showHideViews(show: Boolean) {
        if (show) {
            findViewById<ConstraintLayout>(R.id.delete_multiple).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.share_multiple).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.selection_all).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.show_ad).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.purchase_fab).visibility = View.GONE

            findViewById<ConstraintLayout>(R.id.sorting).visibility = View.GONE

            findViewById<FloatingActionButton>(R.id.camera_button).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.gallery_button).visibility = View.GONE

            // Starts the counter label at "0 Selected". The caller then overwrites it with the
            // real count.
            setSelectedCount(0)
        } else {
            findViewById<ConstraintLayout>(R.id.delete_multiple).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.share_multiple).visibility = View.GONE
            findViewById<LinearLayout>(R.id.selection_all).visibility = View.GONE
            if (isAdLoaded) {
                findViewById<ConstraintLayout>(R.id.show_ad).visibility = View.VISIBLE
            }
            if (!AppState.isPremium) {
                findViewById<FloatingActionButton>(R.id.purchase_fab).visibility = View.VISIBLE
            }

            findViewById<ConstraintLayout>(R.id.sorting).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.camera_button).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.gallery_button).visibility = View.VISIBLE

            // Overwrites the "N Selected" label written by setSelectedCount.
            findViewById<TextView>(R.id.textView3).text = "Fast Scanner"
        }
    }

    /**
     * Shows the loader on the main thread, deletes on IO, then returns to the main thread to leave
     * selection mode. The selected ids are read before setSelectionMode(false) runs.
     */
    override fun deleteMultiple() {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main) {
                    showLoading()
                }
                viewModelGroup.deleteGroups(mainAdapter.getSelectedIds(), this@MainActivity)
                withContext(Dispatchers.Main) {
                    hideLoading()
                    mainAdapter.setSelectionMode(false)
                    enableSwipe()
                    showHideViews(false)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The select-all box is ticked when the list size equals the selected count plus the adapter's
     * header count. For example, with 6 groups, a header count of 1 and 5 selected, 6 == 5 + 1 and
     * the box is checked. A null listGroups throws inside the try, so only the label is updated.
     */
    fun updateSelection(size: Int) {
        try {
            val select = findViewById<CheckBox>(R.id.selection)
            select!!.isChecked = listGroups!!.size == mainAdapter.getSelectedIds().size + mainAdapter.headerCount
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The label shows the count passed in by the caller, not the size of the selected-id set.
        setSelectedCount(size)
    }

    fun setSelectedCount(size: Int) {
        findViewById<TextView>(R.id.textView3).text = "$size Selected"
    }

    /**
     * Hides the banner, then after 3000 ms asks the interstitial to show itself. That call is
     * skipped for premium users or if the activity is finishing by then.
     */
    override fun failedToLoad() {
        isAdLoaded = false
        findViewById<ConstraintLayout>(R.id.show_ad).visibility = View.GONE
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (!AppState.isPremium) {
                    if (!isFinishing) {
                        mainInterstitial.show(this@MainActivity, AnalyticsEvent.MAIN_INTERSTITIAL)
                    }
                }
            }
        }, 3000)
    }


    /**
     * In selection mode the banner stays hidden. Because isAdLoaded is now true,
     * showHideViews(false) reveals it when the mode ends.
     */
    override fun onLoaded() {
        isAdLoaded = true
        try {
            if (!mainAdapter.isSelectionMode()) {
                findViewById<ConstraintLayout>(R.id.show_ad).visibility = View.VISIBLE
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps the single camera path in an array and processes it through the same call used for
     * gallery picks in getImagesPaths.
     */
    override fun getCameraPhoto(path: String) {
        processFiles(arrayOf(path), false, null, null, false)
    }

    /**
     * Back is handled in priority order: close an open drawer, else leave selection mode, else ask
     * for exit confirmation. Each back press performs only one of these steps.
     */
    override fun onBackPressed() {
        try {
            // The drawer's real state decides, however it was opened or closed.
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                drawerOpen = false
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
                return
            }
            if (mainAdapter.isSelectionMode()) {
                mainAdapter.setSelectionMode(false)
                enableSwipe()
                showHideViews(false)
            } else {
                // Only the dialog's call() callback finishes the activity. Dismissing the dialog
                // in any other way keeps the screen open.
                DialogExitConfirm(this, object : DialogExitConfirm.Listener {
                    override fun call() {
                        killActivity()
                    }

                    override fun OnNativeLoaded() {
                    }
                }).show()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v("isInMain", "yes")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)

        // Thumbnail sizes derive from the screen width. For example, width 1080 gives 1080 / 3.5 =
        // 308.57, truncated to 308, and a height of 308 / 1.5 = 205.33, truncated to 205.
        AppState.screenWidth = getScreenSize(true)
        AppState.thumbWidth = (AppState.screenWidth / 3.5).toInt()
        AppState.thumbHeight = (AppState.thumbWidth / 1.5).toInt()

        // The listener is never removed, so every layout pass overwrites the shared doc width and
        // height with the measuring view's current size.
        findViewById<View>(R.id.h_w_measurment).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    AppState.docRequiredWidth = findViewById<View>(R.id.h_w_measurment).width
                    AppState.docRequiredHeight = findViewById<View>(R.id.h_w_measurment).height
                    Log.v("docRequiredWidth", AppState.docRequiredWidth.toString())
                    Log.v("docRequiredHeight", AppState.docRequiredHeight.toString())
            }
        })
        val analyticsLogger = AnalyticsLogger(this)
        AnalyticsLogger.logEvent(AnalyticsEvent.SCREEN_MAIN)

        // Passing this as the listener routes onLoaded, failedToLoad and adDismissedOrClosed back
        // to this activity.
        mainInterstitial = MainInterstitial(this, AnalyticsEvent.MAIN_INTERSTITIAL, this)
        trackEvent(AnalyticsEvent.LOAD_MAIN, showToastOn = false, forceLog = false)

        val pref = AppPreferences.getInstance(this)
        order = pref.getInt("recordOrder", 1)
        val navigationView = findViewById(R.id.navigation_view) as NavigationView
        var frame = findViewById(R.id.frame_layout) as FrameLayout


        val viewModelFactory = GroupViewModelFactory(application, true, order)
        // ViewModelProvider returns the existing instance for this activity when one is already
        // stored, so the factory's order argument only applies when the view model is first
        // created.
        viewModelGroup = ViewModelProvider(this, viewModelFactory)[GroupViewModel::class.java]


        mainAdapter = AdapterMainGroups(this, this)
        val itemsFilter = GroupSwipeCallback(mainAdapter)
        swipeHelper = ItemTouchHelper(itemsFilter)
        // The swipe callback wraps the same adapter, so swipe actions act on the adapter's items.
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = mainAdapter
        swipeHelper.attachToRecyclerView(recyclerView)

        val itemClickCallback = object : RecyclerItemTouchListener.ItemClickCallback {
            override fun onItemLongClick(view: View, position: Int) {
                // Long presses are dropped entirely while the shared foreground flag is false.
                if (!foreground) {
                    return
                }
                // While already in selection mode, long presses reach no action in this listener.
                if (mainAdapter.isSelectionMode()) {

                } else {
                    // enter multi-selection mode with the touched group selected
                    hideAds()
                    swipeHelper.attachToRecyclerView(null)
                    mainAdapter.setSelectionMode(true)
                    // The touched position is used as an index into listGroups to pick the id that
                    // is selected first.
                    mainAdapter.select(listGroups!![position].id)
                    showHideViews(true)
                    // Sets the counter to 1, matching the single group just selected.
                    updateSelection(1)
                }
            }

            override fun onItemClick(view: View, position: Int) {
            }
        }
        recyclerView.addOnItemTouchListener(RecyclerItemTouchListener(this, recyclerView, itemClickCallback))

        // Each non-null emission replaces both the local list and the adapter's list, and shows
        // the empty-state group when there are zero groups.
        viewModelGroup.getGroups().observe(this, Observer { groups ->
            if (groups != null) {
                listGroups = groups as ArrayList<Groups>
                Log.v("calledObserver", "yes")
                mainAdapter.updateList(listGroups!!)
                itemsVisibility(listGroups!!.size == 0)
            } else {
                Log.v("tCalled", "yes")
            }
        })

        // drawerOpen is set here and cleared in onBackPressed, but back handling checks the drawer
        // itself.
        findViewById<ConstraintLayout>(R.id.drawer_icon).setOnClickListener {
            drawerOpen = true
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        // Camera capture needs both permissions. Camera permission is requested first; if only
        // storage is missing, storage is requested. Either way the user must tap again after
        // granting.
        findViewById<FloatingActionButton>(R.id.camera_button).setOnClickListener {
            if (hasCameraPermission() && hasStoragePermission()) {
                openCamera()
            } else if (!hasCameraPermission()) {
                requestCameraPermission()
            } else if (!hasStoragePermission()) {
                requestStoragePermission()
            }
        }

        findViewById<FloatingActionButton>(R.id.gallery_button).setOnClickListener {
            if (hasStoragePermission()) openGallery() else requestStoragePermission()
        }

        // Only the confirmation text differs between one and several selected items. No group id
        // is passed, unlike the single-item dialog in isDelete.
        findViewById<ConstraintLayout>(R.id.delete_multiple).setOnClickListener {
            if (mainAdapter.getSelectedIds().isNotEmpty()) {
                if (mainAdapter.getSelectedIds().size == 1) {
                    DialogDeleteAlert(this, true, "Item will be deleted", null, this).show()
                } else {
                    DialogDeleteAlert(this, true, "Items will be deleted", null, this).show()
                }
            } else {
                showToast("Select document(s) to delete")
            }
        }

        findViewById<ConstraintLayout>(R.id.share_multiple).setOnClickListener {
            if (mainAdapter.getSelectedIds().isNotEmpty()) {
                val list = ArrayList<String>()
                showLoading()
                // Paths from every selected group are gathered on IO into one list. The list is
                // read on the main thread only after the loop ends. If no paths are found, the
                // loader hides and nothing is shared.
                CoroutineScope(Dispatchers.IO).launch {
                    for (id in mainAdapter.getSelectedIds()) {
                        getGroupImagePaths(id)?.let { it1 -> list.addAll(it1) }
                    }
                    withContext(Dispatchers.Main) {
                        hideLoading()
                        if (list.size > 0) {
                            shareImages(list)
                        }
                    }
                }
            } else {
                showToast("Select document(s) to share")
            }
        }

        findViewById<CheckBox>(R.id.selection).setOnClickListener {
            val select = findViewById<CheckBox>(R.id.selection)
            // The checkbox state has already toggled when the click arrives, so unchecked means
            // the user just cleared select-all.
            if (!select.isChecked) {
                mainAdapter.getSelectedIds().clear()
                mainAdapter.notifyDataSetChanged()
                updateSelection(0)
            } else {
                // Selects every group the adapter holds, rebuilding the set from scratch so that
                // no id is added twice.
                if (mainAdapter.getGroups() != null) {
                    mainAdapter.getSelectedIds().clear()
                    for (id in mainAdapter.getGroups()!!) {
                        mainAdapter.getSelectedIds().add(id.id)
                    }
                }
                mainAdapter.notifyDataSetChanged()

                try {
                    // The label shows the full list size. Any exception from a null list is caught
                    // here.
                    updateSelection(listGroups!!.size)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<ConstraintLayout>(R.id.sorting).setOnClickListener {
            // The dialog reports the chosen order back through setRecordsOrder.
            DialogSorting(this, this).show()
        }

        findViewById<LinearLayout>(R.id.rate).setOnClickListener {
            // Opens the store listing for this app's own package name.
            val packageName: String = getPackageName()
            openStoreListing(packageName)
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }

        findViewById<LinearLayout>(R.id.share).setOnClickListener {
            shareApp()
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }

        findViewById<LinearLayout>(R.id.more).setOnClickListener {
            openUrl("https://play.google.com/store/apps/developer?id=Example+Developer")
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }

        findViewById<LinearLayout>(R.id.privacy).setOnClickListener {
            startActivity(Intent(this, ActivityPrivacyPolicy::class.java))
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }

        // A completed purchase is passed on to onPremiumPurchased. The drawer closes as soon as
        // the dialog is shown, before the user buys anything.
        findViewById<ImageButton>(R.id.purchase).setOnClickListener {
            DialogPurchase(this, object : DialogPurchase.Callback {
                override fun onPurchased() {
                    onPremiumPurchased()
                }
            }).show()
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }
        // Premium status is checked once, at creation. Non-premium users get the ad and purchase
        // click handlers; premium users lose the drawer purchase button.
        if (!AppState.isPremium) {
            findViewById<ConstraintLayout>(R.id.show_ad).setOnClickListener(AdClickListener(this))
            findViewById<FloatingActionButton>(R.id.purchase_fab).setOnClickListener(PurchaseClickListener(this))
            findViewById<FloatingActionButton>(R.id.purchase_fab).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.purchase).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Deletes the single group off the main thread. Nothing in this method updates the UI
     * afterwards.
     */
    override fun deleteClicked(idGroup: String) {
        CoroutineScope(Dispatchers.IO).launch {
            deleteGroup(this@MainActivity, idGroup)
        }
    }

    /**
     * Passes the new sort order straight to the view model.
     */
    override fun setRecordsOrder(order: Int) {
        viewModelGroup.setOrder(order)
    }


    // ON GROUP ITEM LISTENERS

    override fun showSnack(idGroup: String) {
        // Anchors the snackbar to the window content root, so it does not depend on any particular
        // view in the layout.
        val view = findViewById<ContentFrameLayout>(android.R.id.content)
        val snackbar = Snackbar.make(
            view,
            "Group Deleted",
            Snackbar.LENGTH_LONG
        )

        // Undo restores the group through the adapter, using the same id the delete was reported
        // with.
        snackbar.setAction("Undo") {
            mainAdapter.undoDelete(idGroup)
        }

        snackbar.addCallback(object : Snackbar.Callback() {
        })
        snackbar.show()
    }

    /**
     * Clearing isAdLoaded stops showHideViews(false) from showing the banner again until a new
     * load succeeds.
     */
    override fun adDismissedOrClosed() {
        isAdLoaded = false
        findViewById<ConstraintLayout>(R.id.show_ad).visibility = View.GONE
    }

    /**
     * A group with no PDF path is ignored, so the click does nothing.
     */
    override fun itemPdfClicked(idGroup: String, filePath: String?, name: String) {
        if (filePath != null) {
            openPdf(idGroup, filePath, name)
        }
    }

    override fun itemClicked(idGroup: String, iconGroup: String, name: String) {
        // Opens the group using request code 321.
        openGroup(idGroup, iconGroup, name, resultCodeShowFiles)
    }

    override fun sharePdf(filePath: String?, name: String) {
        if (filePath != null) {
            shareFile(File(filePath), name)
        }
    }

    /**
     * Toggles the whole empty-state view group together.
     */
    fun itemsVisibility(isEmpty: Boolean) {
        findViewById<Group>(R.id.g_no_scan).visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * Single-group version of the multi-share handler: paths are collected on IO, and the share
     * sheet opens on the main thread only if at least one path was found.
     */
    override fun shareClicked(idGroup: String) {
        try {
            showLoading()
            CoroutineScope(Dispatchers.IO).launch {
                val list = ArrayList<String>()
                getGroupImagePaths(idGroup)?.let { list.addAll(it) }
                withContext(Dispatchers.Main) {
                    hideLoading()
                    if (list.size > 0) {
                        shareImages(list)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun editNameClicked(idGroup: String, preName: String) {
        // The dialog reports the new name back through renamed(), which stores it.
        DialogRename(this, false, idGroup, preName, "Rename", "Rename", this).show()
    }

    override fun createNew(newName: String) {
    }

    override fun getImagesPaths(list: ArrayList<String>) {
        // Converts the picked list to an array and processes it the same way as a camera photo.
        processFiles(list.toTypedArray(), false, null, null, false)
    }

    override fun isDelete(idGroup: String) {
        // Unlike the multi-delete button, this passes the group id and false for the dialog's
        // second argument.
        DialogDeleteAlert(this, false, "Item will be deleted", idGroup, this).show()
    }

}
