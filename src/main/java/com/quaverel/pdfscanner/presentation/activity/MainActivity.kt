package com.quaverel.pdfscanner.presentation.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.util.Locale

/** The single activity: hosts the navigation graph that starts at the splash. */
class MainActivity : Hilt_MainActivity() {

    companion object {
        var isBackPressEnabled = true
        var isAdShown = false
        var isPdfPending = false
        var isInitialized = true
        var storagePermissionGranted = false
        var baseUrl = ""
        val homeCommand = MutableLiveData<Int>()
    }

    /** The rectangle banner being loaded, if any. */
    var adViewSecondary: AdView? = null
    var rectBannerAdView by this::adViewSecondary

    /** Starts in the language saved by the language screen. */
    override fun attachBaseContext(newBase: Context) {
        val code = newBase.getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE).getString("selected_language", null)
        if (code == null) return super.attachBaseContext(newBase)
        val locale = Locale(code)
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration).apply { setLocale(locale) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        unnamed.BillingUtils.connect(this)
    }

    /** All-files access on API 30+, else read and write storage granted. */
    fun hasStorageAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else granted(Manifest.permission.READ_EXTERNAL_STORAGE) && granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun hasStoragePermission() = hasStorageAccess()

    /** The lists load their PDFs only with storage access. */
    fun isMergeMode() = hasStorageAccess()

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
