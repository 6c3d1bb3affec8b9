package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.pager

import androidx.viewpager2.widget.ViewPager2

/**
 * Keeps the registered pager from swiping while a signature stroke is drawn:
 * CaptureSignatureView disables [lock] on finger down and enables it again on finger up.
 */
class PagerLock {
    var pager: ViewPager2? = null

    fun setEnabled(enabled: Boolean) {
        pager?.isUserInputEnabled = enabled
    }

    companion object {
        @JvmField
        val lock = PagerLock()
    }
}
