package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity.BaseActivity
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.MyDatabase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db.beans.Groups

/** The groups list in the chosen order; hideSwiped leaves out groups swiped away. */
class GroupViewModel(app: Application, hideSwiped: Boolean, order: Int) : AndroidViewModel(app) {
    private val dao = MyDatabase.getInstance(app).groupDao()
    private val order = MutableLiveData(order)
    /**
     * Each new order value swaps the source for dao.getGroups(order, hideSwiped). hideSwiped is
     * fixed at construction.
     */
    private val groups = this.order.switchMap { dao.getGroups(it, hideSwiped) }

    fun getGroups(): LiveData<List<Groups>> = groups
    /**
     * postValue can be called from any thread. The value lands later on the main thread, and when
     * several posts come before then, only the last one is kept.
     */
    fun setOrder(order: Int) = this.order.postValue(order)
    fun renameGroup(idGroup: String, newName: String) = dao.rename(idGroup, newName)
    fun deleteGroups(ids: ArrayList<String>, context: Context) {
        // Iterates over a copy, so changes to ids during the deletions cannot break the loop.
        for (id in ArrayList(ids)) BaseActivity.deleteGroup(context, id)
    }
}

/** The pages of one group. */
class FileViewModel(app: Application, groupId: String) : AndroidViewModel(app) {
    private val dao = MyDatabase.getInstance(app).groupFileDao()
    val groupFiles = dao.getFiles(groupId)

    fun getFilePath(fileId: String) = dao.getPath(fileId)
    /**
     * A null group id returns null without querying.
     */
    fun getFilesOfGroup(idGroup: String?): List<String>? = idGroup?.let { dao.getPaths(it) }
}
