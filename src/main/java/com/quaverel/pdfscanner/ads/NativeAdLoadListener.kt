/*
 * Listener for a native ad request that reports outcomes through lambdas and tags its logs by
 * whether the ad is for exit. On load it attaches a paid-event callback built from adUnitId and 4
 * to the ad in NativeAdStore. It then calls onLoaded, followed by onNativeAd with that ad if one
 * is stored.
 */
package com.quaverel.pdfscanner.ads

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import unnamed.NativeAdStore
import unnamed.PaidEventCallback

class NativeAdLoadListener(
    private val adUnitId: String,
    private val onFailed: () -> Unit,
    private val onLoaded: () -> Unit,
    private val onNativeAd: (NativeAd) -> Unit,
    private val isExit: Boolean
) : AdListener() {

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        if (isExit)
            Log.i("native_ad_log", "native ad failed for exit")
        else
            Log.i("native_ad_log", "native ad call failed ")

        // onFailed receives no error details.
        onFailed.invoke()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()

        // If the store holds no ad, no paid listener is set and onNativeAd is skipped, but
        // onLoaded still runs.
        NativeAdStore.nativeAd?.setOnPaidEventListener(PaidEventCallback(adUnitId, 4))
        if (isExit)
            Log.i("native_ad_log", "native ad call loaded Exit")
        else
            Log.i("native_ad_log", "native ad call loaded feature")

        onLoaded.invoke()
        NativeAdStore.nativeAd?.let(onNativeAd)

    }
}
