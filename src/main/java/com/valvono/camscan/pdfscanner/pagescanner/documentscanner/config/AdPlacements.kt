/*
 * Holds the ad placement switches as mutable process-wide fields; each starts at 1, so every
 * placement counts as on until a value is assigned.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.config

/** Ad placement switches from Remote Config (1 = on). */
object AdPlacements {
    var mainNative = 1
    var openGroupNative = 1
    var viewImageNative = 1
    var editingNative = 1
    var ocrNative = 1
    var croppingNative = 1
    var pdfViewNative = 1
    var interstitialAdsStrategy = 1
    var onShowBackInterstitial = 1
    var onShowBackPDFInterstitial = 1
    var onSaveInterstitial = 1
    var mainGiftInterstitial = 1
}
