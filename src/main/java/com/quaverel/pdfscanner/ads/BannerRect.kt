package com.quaverel.pdfscanner.ads

import android.app.Activity
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.quaverel.pdfscanner.presentation.activity.MainActivity

/** The rect (MREC) banner of the exit sheet. */
class BannerRect(val activity: Activity) {
    /** Loads the banner into [container]; [adIsLoaded] or [adFailedToLoad] runs after (the container hides on failure). */
    fun loadCallbackRectBannerAd(container: FrameLayout, adId: String, adIsLoaded: () -> Unit, adFailedToLoad: () -> Unit) {
        val adView = AdView(activity).apply {
            adUnitId = adId
            setAdSize(AdSize.MEDIUM_RECTANGLE)
            adListener = LoadCallbackRectBannerAdListener(adIsLoaded, container, this@BannerRect) { adFailedToLoad() }
        }
        (activity as? MainActivity)?.adViewSecondary = adView
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }
}
