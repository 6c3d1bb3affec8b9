/*
 * Lets a screen launch the storage access request through an ActivityResultLauncher and get a
 * Boolean back. The version check picks the intent, and parseResult looks only at the result code.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** Asks for storage access: the all-files access settings from API 30, read/write permissions below. */
class StorageAccessContract : ActivityResultContract<Unit, Boolean>() {
    /**
     * The package: uri opens the settings page for this app rather than the list of all apps.
     */
    override fun createIntent(context: Context, input: Unit): Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + context.packageName))
    else ActivityResultContracts.RequestMultiplePermissions()
        .createIntent(context, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))

    /**
     * True exactly when the result code is RESULT_OK; the returned intent is not read.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
}
