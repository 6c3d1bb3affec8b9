/*
 * ViewModelProvider factories that pass constructor arguments. Each create ignores modelClass and
 * always builds its one view model type.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models.factory

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models.FileViewModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.view_models.GroupViewModel

/** Creates GroupViewModel with its arguments. */
class GroupViewModelFactory(private val app: Application, private val hideSwiped: Boolean, private val order: Int) :
    ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so this factory must only be asked for GroupViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = GroupViewModel(app, hideSwiped, order) as T
}

/** Creates FileViewModel for one group. */
class FileViewModelFactory(private val app: Application, private val groupId: String) : ViewModelProvider.Factory {
    /**
     * Same rule: only ask this factory for FileViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = FileViewModel(app, groupId) as T
}
