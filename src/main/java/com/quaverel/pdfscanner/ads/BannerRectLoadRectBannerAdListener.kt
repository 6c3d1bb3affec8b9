/*
 * Listener for a rectangle banner that only logs close, impression and open events under one tag.
 * Load success and failure go only to the base class.
 */
package com.quaverel.pdfscanner.ads

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class BannerRectLoadRectBannerAdListener : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        Log.i("banner_rect_ad_log testing tag ad", "onAdClosed: ")

    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)

    }

    override fun onAdImpression() {
        super.onAdImpression()
        Log.i("banner_rect_ad_log testing tag ad", "onAdImpression: ")

    }

    override fun onAdLoaded() {
        super.onAdLoaded()

    }

    override fun onAdOpened() {
        super.onAdOpened()
        Log.i("banner_rect_ad_log testing tag ad", "onAdOpened: ")

    }
}
