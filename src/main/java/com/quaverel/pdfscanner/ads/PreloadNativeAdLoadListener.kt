/*
 * Listener for a full-screen native preload: a failure clears PreloadNativeAdStore.nativeAd so no
 * earlier ad stays stored, while a successful load only logs.
 */
package com.quaverel.pdfscanner.ads

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import unnamed.PreloadNativeAdStore

class PreloadNativeAdLoadListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        PreloadNativeAdStore.nativeAd = null
        Log.i("native_ad_log", "native ad call failed for full screen ")


    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        Log.i("native_ad_log", "native ad call loaded  for full screen")

    }
}
