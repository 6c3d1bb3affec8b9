/*
 * Shows a Delete/Cancel alert and routes the confirmation by how the dialog was built. A Listener
 * receives the id. A DeleteListener receives deleteMultiple when isMultiple is set. Otherwise the
 * host activity, if it implements AdapterMainGroups.AdapterMainListener, gets deleteClicked with
 * the id.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.AdapterMainGroups

/** Delete confirmation: several items (deleteMultiple), one group (deleteClicked) or one page/item (Listener). */
class DialogDeleteAlert private constructor(
    private val activity: Activity, private val isMultiple: Boolean, private val title: String, private val id: String?,
    private val deleteListener: DeleteListener?, private val listener: Listener?
) {
    interface DeleteListener {
        fun isDelete(idGroup: String)
        fun deleteMultiple()
    }

    interface Listener {
        fun onCancel()
        fun onConfirm(id: String)
    }

    constructor(activity: Activity, isMultiple: Boolean, title: String, id: String?, listener: DeleteListener) :
        this(activity, isMultiple, title, id, listener, null)

    constructor(activity: Activity, isMultiple: Boolean, title: String, id: String, listener: Listener) :
        this(activity, isMultiple, title, id, null, listener)

    fun show() {
        AlertDialog.Builder(activity).setTitle(title)
            .setPositiveButton("Delete") { _, _ ->
                when {
                    // Listener is checked first, so isMultiple has no effect on dialogs built with
                    // one.
                    listener != null -> listener.onConfirm(id ?: "")
                    // When neither of these applies, a null id or a host activity of another type
                    // makes Delete just close the dialog.
                    isMultiple -> deleteListener?.deleteMultiple()
                    else -> (activity as? AdapterMainGroups.AdapterMainListener)?.deleteClicked(id ?: return@setPositiveButton)
                }
            }
            .setNegativeButton("Cancel") { _, _ -> listener?.onCancel() }
            .show()
    }
}
