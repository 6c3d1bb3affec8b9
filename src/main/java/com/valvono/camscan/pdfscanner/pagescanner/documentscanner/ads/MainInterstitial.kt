/*
 * Wraps one interstitial ad for the main screen. The constructor sets the ad unit, forwards load,
 * failure and close events to MainAdListener, and then starts loading. show displays the ad only
 * once it has loaded, so callers may call it at any time.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.ads

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsLogger
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.util.AdSettings

/** The main screen's gift interstitial: loads on creation (not for premium) and reports to the listener. */
class MainInterstitial(activity: Activity, placement: AnalyticsEvent, private val listener: MainAdListener) {
    interface MainAdListener {
        fun failedToLoad()
        fun onLoaded()
        fun adDismissedOrClosed()
    }

    private val ad = InterstitialAd(activity)

    init {
        ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        ad.setAdListener(object : AdListener() {
            override fun onAdLoaded() = listener.onLoaded()
            override fun onAdFailedToLoad(error: LoadAdError) = listener.failedToLoad()
            override fun onAdClosed() = listener.adDismissedOrClosed()
        })
        // With ads disabled no request is made, so none of the listener methods is called.
        if (!AdSettings.adsDisabled) ad.loadAd(AdRequest.Builder().build())
    }

    fun show(activity: Activity, placement: AnalyticsEvent) {
        if (AdSettings.adsDisabled || !ad.isLoaded) return
        // The event is logged only when the ad is about to show.
        AnalyticsLogger.logEvent(placement)
        ad.show()
    }
}
