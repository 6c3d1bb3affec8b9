package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.util

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.AppState

/** Ads are off for premium users. */
object AdSettings {
    val adsDisabled: Boolean get() = AppState.isPremium
}
