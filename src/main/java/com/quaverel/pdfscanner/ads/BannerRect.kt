package com.quaverel.pdfscanner.ads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.quaverel.pdfscanner.presentation.activity.MainActivity

/** The exit sheet's rectangle banner: loads one into a container and reports the load or the failure. */
class BannerRect(private val activity: Activity) {
    fun loadCallbackRectBannerAd(container: FrameLayout, adId: String, adIsLoaded: () -> Unit, adFailedToLoad: () -> Unit) {
        val adView = AdView(activity).apply {
            adUnitId = adId
            setAdSize(AdSize.MEDIUM_RECTANGLE)
        }
        (activity as? MainActivity)?.rectBannerAdView = adView
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                container.removeAllViews()
                container.addView(adView)
                adIsLoaded()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                container.visibility = View.GONE
                adFailedToLoad()
            }
        }
        adView.loadAd(AdRequest.Builder().build())
    }
}
