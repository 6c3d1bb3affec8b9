/*
 * Splash native ad listener that, on load, attaches a PaidEventCallback built with 24 to the ad in
 * NativeAdStore. Failures go only to the base class.
 */
package com.quaverel.pdfscanner.ads

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import unnamed.NativeAdStore
import unnamed.PaidEventCallback

class SplashNativeAdListener2 : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)

    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        Log.i("native_ad_log", "AdLoaded")
        NativeAdStore.nativeAd?.setOnPaidEventListener(PaidEventCallback(24))

    }
}
