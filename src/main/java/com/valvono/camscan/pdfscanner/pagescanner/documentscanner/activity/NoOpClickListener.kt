/*
 * Click listener whose onClick does nothing, as one shared singleton.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // No-op
    }
}
