/*
 * Routes native ad load events into the shared NativeAdManager state and forwards them to its
 * primary and secondary callbacks. On failure it clears the loading flag and both stored ads. On
 * load it passes along whatever ads the manager already holds, and an impression drops the stored
 * primary ad.
 */
package com.quaverel.pdfscanner.ads

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import unnamed.NativeAdManager

class GenericAdLoadListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // State is reset before the callbacks run, so a callback reading NativeAdManager sees no
        // ad and no load in progress.
        NativeAdManager.isLoading = false
        NativeAdManager.loadedAd = null
        NativeAdManager.secondaryAd = null
        NativeAdManager.primaryCallback?.onAdFailed(loadAdError.message)
        NativeAdManager.secondaryCallback?.onSecondaryAdFailed(loadAdError.message)
        Log.i(
            "native_ad_log",
            "onAdFailedToLoad: Generic Native ad failed to load with error: ${loadAdError.message}"
        )
    }

    override fun onAdImpression() {
        super.onAdImpression()
        Log.i("native_ad_log", "onAdLoaded: Generic native on Ad impression")
        NativeAdManager.loadedAd = null
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        Log.i("native_ad_log", "onAdLoaded: Generic native ad loaded")

        // This listener never sets loadedAd or secondaryAd itself; the callbacks receive the
        // values stored when the event fires, which may be null.
        NativeAdManager.primaryCallback?.onAdLoaded(NativeAdManager.loadedAd)
        NativeAdManager.secondaryCallback?.onSecondaryAdLoaded(NativeAdManager.secondaryAd)
    }
}
