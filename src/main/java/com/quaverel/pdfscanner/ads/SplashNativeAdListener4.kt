/*
 * Splash native ad listener that attaches a PaidEventCallback built with 25 to the stored ad on
 * load, and clears the store after an impression.
 */
package com.quaverel.pdfscanner.ads

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import unnamed.NativeAdStore
import unnamed.PaidEventCallback

class SplashNativeAdListener4 : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)

    }

    override fun onAdImpression() {
        super.onAdImpression()

        // A later onAdLoaded then finds no stored ad and sets no paid listener.
        NativeAdStore.nativeAd = null
    }

    override fun onAdLoaded() {
        super.onAdLoaded()

        Log.i("native_ad_log", "onAdLoaded")
        NativeAdStore.nativeAd?.setOnPaidEventListener(PaidEventCallback(25))

    }
}
