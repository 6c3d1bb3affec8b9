/*
 * Builds the list-screen dialogs on AlertDialog: renaming or naming a group, choosing and saving
 * the sort order, confirming exit, and the premium offer. Results go back through listener
 * interfaces. The sort order is also persisted in AppPreferences, and the purchase outcome is
 * taken from PremiumState rather than from the purchase call.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs

import android.app.Activity
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppPreferences
import unnamed.BillingUtils
import unnamed.PremiumState
import unnamed.ProductFactory

/** Name dialog: renames a group, or (createNew) names a new one. */
class DialogRename(
    private val activity: Activity, private val createNew: Boolean, private val idGroup: String, private val name: String,
    private val title: String, private val button: String, private val listener: RenameListener
) {
    interface RenameListener {
        fun renamed(idGroup: String, newName: String)
        fun createNew(newName: String)
    }

    fun show() {
        // The caret is placed after the prefilled name.
        val input = EditText(activity).apply { setText(name); setSelection(name.length) }
        AlertDialog.Builder(activity).setTitle(title).setView(input)
            .setPositiveButton(button) { _, _ ->
                val newName = input.text.toString().trim()
                // A name that is blank after trimming shows a toast and calls no listener; the
                // dialog still closes.
                if (newName.isEmpty()) Toast.makeText(activity, "Name cannot be empty", Toast.LENGTH_SHORT).show()
                else if (createNew) listener.createNew(newName) else listener.renamed(idGroup, newName)
            }
            .setNegativeButton("Cancel", null).show()
    }
}

/** Sort order of the groups list, saved as "recordOrder". */
class DialogSorting(private val activity: Activity, private val listener: OrderListener) {
    interface OrderListener {
        fun setRecordsOrder(order: Int)
    }

    fun show() {
        val prefs = AppPreferences.getInstance(activity)
        // The checked item is the saved order minus one, defaulting to 1 (Newest first). The
        // labels follow GroupDao's order codes 1 to 4.
        AlertDialog.Builder(activity).setTitle("Sort by")
            .setSingleChoiceItems(arrayOf("Newest first", "Oldest first", "Name A-Z", "Name Z-A"), prefs.getInt("recordOrder", 1) - 1) { d, which ->
                prefs.edit().putInt("recordOrder", which + 1).apply()
                // The listener gets the same 1-based code that was just saved.
                listener.setRecordsOrder(which + 1)
                d.dismiss()
            }.show()
    }
}

/** Exit confirmation of the groups list. */
class DialogExitConfirm(private val activity: Activity, private val listener: Listener) {
    interface Listener {
        fun call()
        fun OnNativeLoaded()
    }

    fun show() {
        AlertDialog.Builder(activity).setTitle("Exit app?")
            .setPositiveButton("Exit") { _, _ -> listener.call() }
            .setNegativeButton("Cancel", null).show()
    }
}

/** Premium offer: Buy asks Play Billing for the one-time (ads-removed) product; onPurchased runs once billing reports a purchase. */
class DialogPurchase(private val activity: AppCompatActivity, private val callback: Callback) {
    interface Callback {
        fun onPurchased()
    }

    fun show() {
        // Starts a billing connection when no client exists yet.
        if (BillingUtils.client == null) BillingUtils.connect(activity.applicationContext)
        AlertDialog.Builder(activity).setTitle("Go Premium").setMessage("Remove all ads.")
            .setPositiveButton("Buy") { _, _ ->
                PremiumState.purchased.observe(activity) { if (it) callback.onPurchased() }
                // A null result, or any code other than OK, shows the toast. onPurchased fires
                // only through the PremiumState observer registered just above, which is tied to
                // the activity's lifecycle.
                if (ProductFactory.purchase(activity, ProductFactory.LIFETIME)?.responseCode != BillingClient.BillingResponseCode.OK)
                    Toast.makeText(activity, "Purchase not completed", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null).show()
    }
}
