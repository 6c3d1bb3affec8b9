package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The privacy policy opened from the groups list drawer. */
class ActivityPrivacyPolicy : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows a fixed text in a TextView built in code, with no layout file, padded by 48 px on
        // each side.
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            text = "Privacy policy\n\nScanned documents are stored on this device only. The app sends no document to any server."
        })
    }
}
