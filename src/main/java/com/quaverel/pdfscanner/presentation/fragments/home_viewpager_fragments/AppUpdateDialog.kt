/*
 * Opens an AlertDialog with a checking message, then asks Play Core for the app's update info in
 * the background. If an update is available, it starts the immediate update flow and dismisses
 * itself. Otherwise it replaces its message with "no update" when the check succeeded or "failed"
 * when it did not.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/** Settings' "Check for update": asks Play for an update and starts it when one is available. */
class AppUpdateDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.check_for_update)
            .setMessage(R.string.update_checking)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        val manager = AppUpdateManagerFactory.create(requireContext())
        manager.appUpdateInfo.addOnCompleteListener { task ->
            val info = task.takeIf { it.isSuccessful }?.result
            if (info != null && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                manager.startUpdateFlow(info, requireActivity(), AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                dismissAllowingStateLoss()
            } else if (isAdded) {
                dialog.setMessage(getString(if (info != null) R.string.update_none else R.string.update_failed))
            }
        }
        return dialog
    }
}
