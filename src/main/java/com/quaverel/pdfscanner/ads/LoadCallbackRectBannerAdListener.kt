/*
 * Listener for a rectangle banner that hides its container on failure and reports results through
 * caller-supplied lambdas. The activity held by activityHolder is cast to MainActivity. On failure
 * this reads the secondary ad view's unit id for the log, and on impression it clears that view
 * reference. onLoaded takes no arguments, while onFailed receives the LoadAdError.
 */
package com.quaverel.pdfscanner.ads

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.quaverel.pdfscanner.presentation.activity.MainActivity

class LoadCallbackRectBannerAdListener(
    private val onLoaded: () -> Unit,
    private val layout: FrameLayout,
    private val activityHolder: BannerRect,
    private val onFailed: (LoadAdError) -> Unit
) : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
        Log.i("rect_banner_ad_log", "Rect Banner Ad onAdClosed")
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)

        // The container is hidden before onFailed runs, so the callback starts with the layout
        // already gone.
        layout.visibility = View.GONE
        Log.i(
            "rect_banner_ad_log", "" +
                    "Rect Banner Ad onAdFailedToLoad: " +
                    "ErrorCode = ${loadAdError.code}, " +
                    "ErrorCause = ${loadAdError.cause}, " +
                    "ErrorMessage = ${loadAdError.message} " +
                    "Ad id : ${(activityHolder.activity as MainActivity).adViewSecondary?.adUnitId} "
        )

        onFailed.invoke(loadAdError)
    }

    override fun onAdImpression() {
        // After the base call, the activity's adViewSecondary is set to null, so a failure logged
        // after an impression prints a null unit id.
        super.onAdImpression()
        (activityHolder.activity as MainActivity).adViewSecondary = null

        Log.i("rect_banner_ad_log", "Rect Banner Ad onAdImpression")

    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        Log.i("rect_banner_ad_log", "Rect Banner Ad onAdLoaded")

        onLoaded.invoke()
    }

    override fun onAdOpened() {
        super.onAdOpened()
        Log.i("rect_banner_ad_log", "Rect Banner Ad onAdOpened")

    }
}
