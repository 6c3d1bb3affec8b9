/*
 * Shows the documents of one group in a three-column grid. A FileViewModel's groupFiles LiveData
 * feeds listFiles and the adapter through FilesObserver. A long press turns on selection mode,
 * which swaps the rename button for delete and select-all controls; reset, the back press and the
 * camera and gallery buttons turn it off again. Share, delete and rename do their work on IO
 * coroutines and switch to the main thread for UI changes. listFiles is assigned only in the
 * observer, so code that reads it with !! needs the first emission to have arrived.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.AdapterShowFiles
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsLogger
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.GroupFiles
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogDeleteAlert
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogRename
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.GridSpacingItemDecoration
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.RecyclerItemTouchListener
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models.FileViewModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models.factory.FileViewModelFactory
import java.io.File
import kotlinx.android.synthetic.main.layout_show_files_in_group.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityShowFiles : BaseActivity(), AdapterShowFiles.ItemSelected, DialogDeleteAlert.DeleteListener, DialogRename.RenameListener {
    private var name: String? = null
    private var icon: String? = null
    /**
     * Read from the "idGroup" extra. The view model, adapter, grid and observer are set up only
     * when it is present.
     */
    private var idGroup: String? = null
    /**
     * Latest list from groupFiles. Grid positions index into it, and select-all and changeTitle
     * compare counts against its size.
     */
    private var listFiles: ArrayList<GroupFiles>? = null
    private lateinit var viewModelGroupFiles: FileViewModel
    private lateinit var adapterShowFiles: AdapterShowFiles
    /**
     * True while selection mode is on. Back, the back arrow, camera and gallery check it to decide
     * whether to leave selection mode first.
     */
    private var isLongPressed = false
    /**
     * Set before a partial delete so the next observer emission runs the icon check once; the
     * observer clears it there.
     */
    private var isDel = false
    /**
     * Closes the screen, printing any exception from finish instead of passing it on.
     */
    private fun killActivity() {
        try {
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Leaves selection mode by clearing the flag and the selected ids. It then redraws every cell
     * with the new selection state and restores the normal toolbar.
     */
    private fun reset() {
        isLongPressed = false
        adapterShowFiles.isSelectionMode = false
        adapterShowFiles.selectedIds.clear()
        adapterShowFiles.notifyDataSetChanged()
        showHideViews(false)
    }

    /**
     * true shows the delete bar and select-all box, hides rename and titles the screen "1
     * Selected", since entering selection mode selects one item. false restores the group name as
     * the title.
     */
    private fun showHideViews(
        shouldShow: Boolean
    ) {
        if (shouldShow) {
            delete_multiple.visibility = View.VISIBLE
            selection_par.visibility = View.VISIBLE
            rename.visibility = View.GONE
            changeTitle(1)
        } else {
            delete_multiple.visibility = View.GONE
            selection_par.visibility = View.GONE
            rename.visibility = View.VISIBLE
            titile_t.text = name
        }
    }

    fun changeTitle(count: Int) {
        // The select-all box is ticked only when count equals the full list size: 3 of 3 ticks it,
        // 2 of 3 clears it. This needs listFiles to be loaded.
        selection.isChecked = listFiles!!.size == count
        titile_t.text = "$count Selected"
    }

    override fun onBackPressed() {
        // In selection mode, back only leaves selection mode. Otherwise it logs the event and
        // closes as usual.
        if (isLongPressed) {
            reset()
        } else {
            AnalyticsLogger.logEvent(
                AnalyticsEvent.BACK_PRESSED
            )
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_show_files_in_group)
        idGroup = intent.getStringExtra("idGroup")
        icon = intent.getStringExtra("icon")
        trackEvent(AnalyticsEvent.SCREEN_VIEW, false, false)
        idGroup?.let { groupId ->
            name = intent.getStringExtra("names")
            name?.let { groupName ->
                titile_t.text = groupName
            }
            // groupId goes into the factory so the view model is built for this group.
            viewModelGroupFiles = ViewModelProvider(
                this, FileViewModelFactory(application, groupId)
            ).get(FileViewModel::class.java)

            adapterShowFiles = AdapterShowFiles(this, this)

            recyclerview.run {

                layoutManager = GridLayoutManager(
                    this@ActivityShowFiles, 3
                )

                addOnItemTouchListener(
                    RecyclerItemTouchListener(this@ActivityShowFiles,
                        recyclerview,
                        object : RecyclerItemTouchListener.ItemClickCallback {
                            override fun onItemClick(
                                view: View, position: Int
                            ) {
                            }

                            override fun onItemLongClick(
                                view: View?, position: Int
                            ) {
                                // Only the first long press turns on selection mode; later long
                                // presses are ignored here while it is on.
                                if (!isLongPressed) {
                                    hideAds()
                                    isLongPressed = true
                                    adapterShowFiles.isSelectionMode = true
                                    // Every cell is redrawn first so each one shows selection
                                    // mode, then the pressed item is added by its id.
                                    adapterShowFiles.notifyDataSetChanged()
                                    // The position indexes listFiles, so the grid must show items
                                    // in the same order given to the adapter.
                                    val fileSelected = listFiles!![position]
                                    adapterShowFiles.selectItem(fileSelected.id)
                                    showHideViews(true)
                                }
                            }
                        })
                )

                // Three columns, matching the span count of the layout manager above.
                addItemDecoration(
                    GridSpacingItemDecoration(
                        3,
                        20,
                        true
                    )
                )

                adapter = adapterShowFiles
            }
            // The activity is the lifecycle owner, so updates arrive only while it is active. Each
            // emission goes through FilesObserver.
            viewModelGroupFiles.groupFiles.observe(
                this@ActivityShowFiles, FilesObserver()
            )
        }

        delete_multiple.setOnClickListener {
            // ask for confirmation before deleting the selected documents
            val extras = adapterShowFiles.selectedIds
            if (extras.isNotEmpty()) {
                idGroup?.let {
                    // Only the dialog title differs between one and several selected documents.
                    // The activity is passed as the listener for the dialog's result.
                    if (adapterShowFiles.selectedIds.size == 1) {
                        DialogDeleteAlert(
                            this,
                            true,
                            "Delete Document?",
                            it,
                            this
                        ).show()
                    } else {
                        DialogDeleteAlert(
                            this,
                            true,
                            "Delete Documents?",
                            it,
                            this
                        ).show()
                    }
                }
            } else {
                showToast("No documents selected to delete")
            }
        }

        selection.setOnClickListener {
            // The checkbox has already toggled when the click arrives, so isChecked is the new
            // state. Unchecked clears every selection; checked selects every adapter item.
            if (!selection.isChecked) {
                adapterShowFiles.selectedIds.clear()
                adapterShowFiles.notifyDataSetChanged()
                titile_t.text = "0 Selected"
            } else {
                adapterShowFiles.items?.let {
                    // The selection is rebuilt from scratch so it matches exactly the adapter's
                    // current items.
                    adapterShowFiles.selectedIds.clear()
                    for (item in it) {
                        adapterShowFiles.selectedIds.add(item.id)
                    }
                }
                adapterShowFiles.notifyDataSetChanged()
                // The count comes from listFiles, not from the adapter's items, so the two lists
                // are taken to be the same.
                titile_t.text = "${listFiles!!.size} Selected"
            }

        }

        rename.setOnClickListener {
            idGroup?.let {
                // name!! requires the "names" extra to have been present when the screen opened.
                DialogRename(
                    this,
                    false,
                    it,
                    name!!,
                    "Rename Folder",
                    "Rename",
                    this
                ).show()
            }
        }

        camera.setOnClickListener {
            // Selection mode is left before anything else. The camera opens only with both
            // permissions; otherwise the camera permission is requested before the storage one.
            if (isLongPressed) reset()
            if (hasCameraPermission() && hasStoragePermission()) {
                openCamera()
                return@setOnClickListener
            } else if (!hasCameraPermission()) {
                requestCameraPermission()
                return@setOnClickListener
            } else if (!hasStoragePermission()) {
                requestStoragePermission()
                return@setOnClickListener
            } else
                requestCameraPermission()
        }
        gallery.setOnClickListener {
            // The gallery needs only the storage permission.
            if (isLongPressed) reset()
            if (hasStoragePermission()) {
                openGallery()
            } else {
                requestStoragePermission()
            }
        }

        share.setOnClickListener {
            try {
                showLoading()
                CoroutineScope(Dispatchers.IO).launch {
                    // In selection mode the selected ids are shared; otherwise every file of the
                    // group is. Path lookup runs on IO, while sharing and toasts run on Main.
                    if (adapterShowFiles.isSelectionMode) {
                        val listToShare = adapterShowFiles.selectedIds
                        if (listToShare.isNotEmpty()) {
                            val listToUse = arrayListOf<String>()
                            for (item in listToShare) {
                                // Ids with no stored path are skipped, so listToUse can be shorter
                                // than the selection.
                                val path = viewModelGroupFiles.getFilePath(item)
                                if (path != null) {
                                    listToUse.add(path)
                                }
                            }
                            if (listToUse.isNotEmpty()) {
                                val list = toPathList(listToUse)
                                // A null result shows a toast, while an empty one ends without any
                                // message.
                                if (list != null) {
                                    if (list.isNotEmpty()) {
                                        withContext(Dispatchers.Main) {
                                            sharePaths(list)
                                        }
                                    }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        showToast(
                                            "No file found to share"
                                        )
                                    }
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    showToast("Select document(s) to share")
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                showToast("No files selected to share")
                            }
                        }
                        // hideLoading runs after every selection-mode branch, including the ones
                        // that only show a toast.
                        withContext(Dispatchers.Main) {
                            hideLoading()
                        }
                    } else {
                        idGroup?.let {
                            // Outside selection mode, a null or empty path list only hides the
                            // loading indicator.
                            val filesPath = toPathList(viewModelGroupFiles.getFilesOfGroup(it))
                            withContext(Dispatchers.Main) {
                                hideLoading()
                                if (filesPath != null && filesPath.size > 0) sharePaths(filesPath)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        back.setOnClickListener {
            if (isLongPressed) reset() else killActivity()
        }
    }

    override fun getImagesPaths(list: ArrayList<String>) {
        // Picked gallery images and camera photos are both passed to processFiles with this
        // group's id.
        processFiles(list.toTypedArray(), true, idGroup, null, false)
    }

    override fun getCameraPhoto(photoPath: String) {
        processFiles(arrayOf(photoPath), true, idGroup, null, false)
    }

    override fun getCroppedPhoto(imagePath: String) {}

    override fun isDelete(idGroup: String) {
    }

    override fun createNew(newName: String) {
    }

    override fun deleteMultiple() {
        // deletes the selected documents, or the whole group when all of them are selected
        showLoading()
        CoroutineScope(Dispatchers.IO).launch {
            // Returns before any work if no list has been loaded yet.
            if (listFiles == null) return@launch
            // The counts decide the path. With 2 of 5 selected, those 2 are deleted and the screen
            // stays; with 5 of 5, the whole group is deleted and the screen closes.
            if ((adapterShowFiles.selectedIds).count() != listFiles!!.count()) {
                // Set before deleting so the next groupFiles emission runs the missing-icon check.
                isDel = true
                Log.v("preListSize", listFiles!!.count().toString())
                deleteSelected(adapterShowFiles.selectedIds)
                Log.v("postListSize", listFiles!!.count().toString())
                withContext(Dispatchers.Main) {
                    hideLoading()
                    reset()
                }
            } else {
                // The full list of the group's files is fetched so deleteGroup gets them along
                // with the id.
                val filesInGroup = viewModelGroupFiles.getFilesOfGroup(idGroup)
                deleteGroup(idGroup!!, filesInGroup)
                withContext(Dispatchers.Main) {
                    killActivity()
                }
            }
        }
    }

    override fun renamed(idGroup: String, newName: String) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                val check = renameGroup(idGroup, newName)
                // The stored name and title change only when renameGroup returns 1; any other
                // result changes nothing on screen.
                if (check == 1) {
                    withContext(Dispatchers.Main) {
                        name = newName
                        titile_t.text = newName
                        showToast("Group Renamed")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun itemSelected(position: Int) {
        // The position indexes listFiles, so it must match the order that was passed to the
        // adapter.
        val item = listFiles!![position]
        openDocument(item.id, item.filePath)
    }

    /**
     * Stores each non-null emission as listFiles and pushes it to the adapter. Null emissions are
     * ignored.
     */
    inner class FilesObserver : Observer<List<GroupFiles?>?> {
        override fun onChanged(t: List<GroupFiles?>?) {
            if (t != null) {
                Log.v("helloSize", "counter")
                // The cast requires the emitted list to be an ArrayList at runtime.
                listFiles = t as ArrayList<GroupFiles>
                adapterShowFiles.setItems(
                    listFiles!!
                )

                // The follow-up runs only after a delete here or when ActivityShowSingleDoc has
                // set its shared flag. Both flags are reset afterwards, so it runs once per
                // change.
                if (isDel || ActivityShowSingleDoc.shouldUpdate) {
                    isDel = false
                    // If files remain and the group's icon file no longer exists, clearMissingFile
                    // runs. If none remain after a change flagged by the single-document screen,
                    // closeEmptyDocument runs.
                    if (listFiles!!.isNotEmpty()) {
                        if (icon != null) {
                            if (!File(icon!!).exists()) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    clearMissingFile()
                                }
                            }
                        }
                    } else if (ActivityShowSingleDoc.shouldUpdate) {
                        CoroutineScope(Dispatchers.IO).launch {
                            closeEmptyDocument()
                        }
                    }
                    ActivityShowSingleDoc.shouldUpdate = false
                }
            }
        }

    }

}
